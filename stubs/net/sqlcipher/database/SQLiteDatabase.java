/*
 * Stand-in for SQLCipher's SQLiteDatabase. SQLCipher is a native Android library that the JVM
 * (Robolectric) cannot load, so this hands every call on to android.database.sqlite; the key is
 * taken, not applied, and the platform's SQLiteException is thrown as SQLCipher's, as the SDK
 * catches it. Only the members that the SDK calls are here.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;

public class SQLiteDatabase {

    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native libraries here; the platform database needs none. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String key, CursorFactory factory) {
        return handOn(() -> new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory)));
    }

    public void rawExecSQL(String sql) {
        execSQL(sql);
    }

    public void execSQL(String sql) {
        handOn(() -> {
            db.execSQL(sql);
            return null;
        });
    }

    /**
     * SQLCipher prepares the statement here, so an error such as "no such table" comes from
     * rawQuery. The platform can reuse a statement prepared before the table was dropped and fail
     * only when the cursor first moves, so the query is run here, where its error is SQLCipher's.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return handOn(() -> {
            Cursor cursor = db.rawQuery(sql, selectionArgs);
            cursor.getCount();
            return cursor;
        });
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return handOn(() -> db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm));
    }

    public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs,
                                    int conflictAlgorithm) {
        return handOn(() -> db.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm));
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return handOn(() -> db.delete(table, whereClause, whereArgs));
    }

    public void beginTransaction() {
        handOn(() -> {
            db.beginTransaction();
            return null;
        });
    }

    public void setTransactionSuccessful() {
        handOn(() -> {
            db.setTransactionSuccessful();
            return null;
        });
    }

    public void endTransaction() {
        handOn(() -> {
            db.endTransaction();
            return null;
        });
    }

    public void setVersion(int version) {
        handOn(() -> {
            db.setVersion(version);
            return null;
        });
    }

    public void close() {
        handOn(() -> {
            db.close();
            return null;
        });
    }

    private interface Call<T> {
        T run();
    }

    /** Runs a platform call, throwing the platform's SQLiteException as SQLCipher's. */
    private static <T> T handOn(Call<T> call) {
        try {
            return call.run();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
    }
}
