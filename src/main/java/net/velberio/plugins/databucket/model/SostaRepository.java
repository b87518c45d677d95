/*
 * Stores lists of one model type in a shared SQLite database, in a table named after the class,
 * and reads them back. Every write goes through truncateAndAdd, which clears the table and inserts
 * every item inside one transaction. Every read goes through query, which decodes the json column
 * with Sosta's Gson. Each public call opens the database through open(), which creates the table
 * if it is missing, and closes the helper when done, so no connection is kept between calls.
 */
package net.velberio.plugins.databucket.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Keeps objects of one type in the app's SQLite store, one table per type: each row holds the
 * object's Gson JSON (Sosta's adapters) next to its rifVendita and the millis of its dataFine,
 * read from the type's public fields of those names.
 */
public class SostaRepository<T> {

    private static final String DATABASE_NAME = "databucket.db";
    private static final String COLUMN_RIF_VENDITA = "rifVendita";
    private static final String COLUMN_DATA_FINE = "dataFine";
    private static final String COLUMN_JSON = "json";

    /**
     * Used both to read the rifVendita and dataFine fields by reflection and to tell Gson which
     * class to decode.
     */
    private final Class<T> type;
    private final String table;
    private final SQLiteOpenHelper helper;

    public SostaRepository(Context context, Class<T> type) {
        this.type = type;
        // The table is the class's simple name, so Sosta items go to a table called Sosta.
        this.table = type.getSimpleName();
        // Version 1 with empty onCreate and onUpgrade: the schema is made by open() on each call,
        // not by the helper.
        this.helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public List<T> all() {
        return query(null, null);
    }

    /**
     * Sessions whose dataFine lies after now.
     */
    public List<T> allAttive() {
        // The bound text is compared numerically because the column has INTEGER affinity. Rows
        // whose dataFine is NULL never match, since a comparison with NULL is not true.
        return query(COLUMN_DATA_FINE + " > ?", new String[]{"" + DateTime.now().getMillis()});
    }

    public T get(String rifVendita) {
        // Several rows may share a rifVendita. The lowest rowid, which is the first inserted, is
        // returned, and null is returned when no row matches.
        List<T> items = query(COLUMN_RIF_VENDITA + " = ?", new String[]{rifVendita});
        return items.isEmpty() ? null : items.get(0);
    }

    public void truncate(SQLiteTransactionListener listener) {
        // Saving an empty list deletes every row, using the same transaction and listener as a
        // normal save.
        truncateAndAdd(new ArrayList<T>(), listener);
    }

    /**
     * Replaces all stored objects in one transaction; any failure rolls it back.
     */
    public void truncateAndAdd(List<T> items, SQLiteTransactionListener listener) {
        SQLiteDatabase db = open();
        try {
            // The listener is told when the transaction begins and whether it commits or rolls
            // back.
            db.beginTransactionWithListener(listener);
            try {
                // Deleting first leaves the table holding exactly the given items.
                db.delete(table, null, null);
                for (T item : items) {
                    ContentValues values = new ContentValues();
                    // getField finds only public fields. A type without rifVendita or dataFine
                    // throws NoSuchFieldException, which the inner finally rolls back and the
                    // catch below rethrows as IllegalArgumentException.
                    values.put(COLUMN_RIF_VENDITA, (String) type.getField(COLUMN_RIF_VENDITA).get(item));
                    DateTime dataFine = (DateTime) type.getField(COLUMN_DATA_FINE).get(item);
                    // Stored as epoch millis so that allAttive can compare numbers; a null
                    // dataFine stays NULL.
                    values.put(COLUMN_DATA_FINE, dataFine == null ? null : dataFine.getMillis());
                    values.put(COLUMN_JSON, Sosta.JsonHelpers.getGson().toJson(item));
                    // A failed insert throws before setTransactionSuccessful, so endTransaction
                    // rolls back the delete as well.
                    db.insertOrThrow(table, null, values);
                }
                // Reached only when every insert succeeded; without this call endTransaction rolls
                // back.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        } finally {
            // Closing after each call means the next call reopens the database.
            helper.close();
        }
    }

    private List<T> query(String selection, String[] selectionArgs) {
        List<T> items = new ArrayList<>();
        SQLiteDatabase db = open();
        // Only the json column is read. Ordering by rowid returns the items in the order of the
        // list last saved.
        try (Cursor cursor = db.query(table, new String[]{COLUMN_JSON}, selection, selectionArgs,
                null, null, "rowid")) {
            while (cursor.moveToNext()) {
                // The rifVendita and dataFine columns are used only for filtering; each item comes
                // wholly from its JSON.
                items.add(Sosta.JsonHelpers.getGson().fromJson(cursor.getString(0), type));
            }
        } finally {
            helper.close();
        }
        return items;
    }

    private SQLiteDatabase open() {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Runs on every open, so the table exists before the first query or delete.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + COLUMN_RIF_VENDITA + " TEXT, "
                + COLUMN_DATA_FINE + " INTEGER, " + COLUMN_JSON + " TEXT NOT NULL)");
        return db;
    }
}
