/*
 * Keeps the SDK's ticket tables in an SQLCipher database, opened through a singleton whose key is
 * derived from AppPreferences. Each getInstance call also converts a legacy unencrypted file into
 * the encrypted one, but only when the legacy file is the only one present. On a schema upgrade,
 * onUpgrade recreates four tables and copies their rows across through migrateTable. The remaining
 * methods build SELECT, UPDATE and DELETE statements from parallel arrays of column names,
 * optional operators and bound arguments. They run against the connection cached in the database
 * field when it is set, and otherwise against one opened through the helper.
 */
package core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import exceptions.SDKNotInitializedException;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

import core.util.Logger;

import modules.util.StringCodec;

public class TicketDatabase extends SQLiteOpenHelper {

	/**
	 * Static, and set only in the constructor. getInstance builds the instance before calling
	 * migrateToEncrypted, so the key is set by then.
	 */
	private static String cipherKey;
	/**
	 * Set by onUpgrade and beginTransaction. While it is null, each getDatabase call opens a
	 * connection through the helper without storing it.
	 */
	private SQLiteDatabase database;
	private static final String databaseName = StringCodec.encode("mticketingsdk-crypt4") + 4;
	private static final String legacyDatabaseName = StringCodec.encode("mticketingsdk44");

	private static TicketDatabase instance = null;

	public static TicketDatabase getInstance(Context context) throws SDKNotInitializedException {
	    if (context != null) {
			if (instance == null) {
				instance = new TicketDatabase(context);
			}
			// Runs on every call, but does nothing once the encrypted file exists.
			migrateToEncrypted(context);
			return instance;
		} else {
	        throw new SDKNotInitializedException();
        }
	}

	// Recreates the table with the given script and copies the old rows back into it
	private void migrateTable(String tableName, String createTableSql) {
		// tableExists is false for a table that is missing or empty. In either case the else
		// branch drops the table and recreates it, with no rows to keep.
		if (tableExists(tableName)) {
			beginTransaction();

			// The old table is read under another name, as the cursor refills its window from it.
			execSql("ALTER TABLE " + tableName + " RENAME TO old_" + tableName);
			Cursor cursor = queryAllRows("old_" + tableName);
			Logger.info("records in old table " + cursor.getCount());

			ContentValues cv = new ContentValues();

			// Create and drop happen inside the transaction begun above, on the same cached
			// connection.
			execSql(createTableSql);

			// Each column is copied by its stored type: integers as long, floats as float, and
			// every other type through getString, under the same column name.
			if (cursor != null && cursor.moveToFirst()) {
				do {
					cv.clear();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
							cv.put(cursor.getColumnName(i),
									cursor.getLong(i));
						} else if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
							cv.put(cursor.getColumnName(i), cursor.getFloat(i));
						} else {
							cv.put(cursor.getColumnName(i), cursor.getString(i));
						}
					}

					// insertRow replaces on a key clash, so when keys are duplicated the row
					// copied last is the one kept.
					insertRow(tableName, cv);

				} while (cursor.moveToNext());
			}

			cursor.close();
			// The old table is dropped before the commit, so the rename, the copy and the drop are
			// all committed together.
			dropTableIn(getDatabase(), "old_" + tableName);
			setTransactionSuccessful();
			endTransaction();
		} else {
			dropTableIn(getDatabase(), tableName);
			execSql(createTableSql);
		}
	}

	static void migrateToEncrypted(Context context) {
		SQLiteDatabase.loadLibs(context);
		File databaseFile = context.getDatabasePath(getDatabaseFileName(context));
		File oldFile = context.getDatabasePath(getLegacyDatabaseFileName(context));
		// Runs only when the encrypted file is missing and the legacy file is present. Once the
		// legacy file is deleted, this does nothing.
		if(!databaseFile.exists() && oldFile.exists()) {
			SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(oldFile, "", null);

			//attach empty encrypted database to unencrypted database
			String query = String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';",
					databaseFile.getAbsolutePath(),
					cipherKey);
			// The attached file is created with cipherKey. sqlcipher_export then copies the schema
			// and data of the open legacy database into it.
			database.rawExecSQL(query);

			//export database to encrypted database
			database.rawExecSQL("SELECT sqlcipher_export('encrypted')");

			//detach encrypted database
			database.rawExecSQL("DETACH DATABASE encrypted;");
			database.close();

			//set user version of encrypted database
			SQLiteDatabase encryptedDatabase = SQLiteDatabase.openOrCreateDatabase(databaseFile, cipherKey, null);
			// Matches the version passed to the helper in the constructor, so opening the
			// converted file does not trigger onUpgrade.
			int userVersion = 6;
			encryptedDatabase.setVersion(userVersion);
			encryptedDatabase.close();

			//delete unencrypted database
			oldFile.delete();
		}
	}

	/**
	 * Logs SQL errors and swallows them, so callers of execSql, such as migrateTable, go on after
	 * a statement fails.
	 */
	private void execSafely(SQLiteDatabase db, String sql) {
		try {
			db.execSQL(sql);
		} catch (SQLiteException e) {
			Logger.info("db error " + e.getMessage());
		}
	}

	private static String getDatabaseFileName(Context context){
		return databaseName + ".db";
	}

	private static String getLegacyDatabaseFileName(Context context){
		return legacyDatabaseName + ".db";
	}

	private SQLiteDatabase getDatabase() {
        return database != null ? database : openDatabase();
    }

	private void initCipherKey(Context context) throws SDKNotInitializedException {
		cipherKey = StringCodec.deriveKey(AppPreferences.getInstance(context));
	}

	private TicketDatabase(Context context) throws SDKNotInitializedException {
		// The helper compares this version with the file's user version to decide whether
		// onUpgrade must run.
		super(context, getDatabaseFileName(context), null, 6);
		initCipherKey(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.info("on crating db");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Stored so that migrateTable, and every helper it calls through getDatabase, works on the
		// database being upgraded.
		database = db;
		Logger.info("upgrading database version from " + oldVersion + " to "
				+ newVersion);
		String tableName = "Purchased_Tickets";
		String createTableSql = "CREATE TABLE Purchased_Tickets (Purchased_Tickets_PurchasedTicketId INTEGER PRIMARY KEY, Purchased_Tickets_TicketState INTEGER NOT NULL,Purchased_Tickets_TicketTypeId INTEGER, Purchased_Tickets_ConcessionId INTEGER, Purchased_Tickets_ActivatedDate INTEGER, Purchased_Tickets_ConcessionName TEXT, Purchased_Tickets_Fields TEXT, Purchased_Tickets_ServerData TEXT, Purchased_Tickets_IsActive BOOLEAN, Purchased_Tickets_Price INTEGER, Purchased_Tickets_PurchasedDate INTEGER, Purchased_Tickets_RouteName TEXT, Purchased_Tickets_TicketTypeDescription TEXT, Purchased_Tickets_TicketTypeName TEXT, Purchased_Tickets_ZoneName TEXT, Purchased_Tickets_StartDateTime INTEGER, Purchased_Tickets_EndDateTime INTEGER, Purchased_Tickets_PeriodOfValidity INTEGER, Purchased_Tickets_TimeOfValidity INTEGER, Purchased_Tickets_ExpiredDate INTEGER, Purchased_Tickets_Currency TEXT, Purchased_Tickets_TicketToken TEXT, Purchased_Tickets_ExpirationDays INTEGER,Purchased_Tickets_IsPersonalized INTEGER,Purchased_Tickets_IsSingleRide INTEGER,Purchased_Tickets_SingleRideActivationDate INTEGER,Purchased_Tickets_SaleId INTEGER,Purchased_Tickets_TransferStatus INTEGER);";
		migrateTable(tableName, createTableSql);

		tableName = "Offline_Activated_Tickets";
		createTableSql = "CREATE TABLE Offline_Activated_Tickets (Offline_Activated_Tickets_PurchasedTicketId INTEGER PRIMARY KEY, Offline_Activated_Tickets_Latitude TEXT, Offline_Activated_Tickets_Longitude TEXT, Offline_Activated_Tickets_ExpiredDate INTEGER, Offline_Activated_Tickets_ActivatedDate INTEGER, Offline_Activated_Tickets_SingleRideActivationDate INTEGER);";
		migrateTable(tableName, createTableSql);

		tableName = "FPAnimations";
		createTableSql = "CREATE TABLE FPAnimations (FPAnimations_Id INTEGER PRIMARY KEY, FPAnimations_ColorCode INTEGER, FPAnimations_ShapeCode INTEGER, FPAnimations_Date INTEGER UNIQUE );";
		migrateTable(tableName, createTableSql);

		tableName = "PrivateKey";
		createTableSql = "CREATE TABLE PrivateKey (PrivateKey_ClientPrivateKey TEXT PRIMARY KEY, PrivateKey_KeyId INTEGER );";
		migrateTable(tableName, createTableSql);
	}

	public int insertRow(String tableName, ContentValues cv) {
	    // Returns the new row id narrowed to int, or -1 when the insert fails.
	    return (int) getDatabase().insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	public int update(String tableName, ContentValues cv,
			String[] clauses, String[] whereArgs) {

		return updateInDatabase(getDatabase(), cv, tableName, clauses, whereArgs, null);
	}

	public int delete(String tableName, String[] clauses, String[] whereArgs,
			String[] operators) {

		return deleteFromDatabase(getDatabase(), tableName, clauses, whereArgs, operators);
	}

	/**
	 * Clauses are joined with AND. Without operators, each clause becomes "column = ?". With
	 * operators, each operator is appended as it stands and must carry its own placeholder. For
	 * example, clauses {A, B} with operators {" > ?", " = ?"} give "A > ? AND B = ?". whereArgs
	 * must match the placeholders in order.
	 */
	public int updateInDatabase(SQLiteDatabase db, ContentValues cv,
								String tableName, String[] clauses, String[] whereArgs, String[] operators) {

		String where = "";
		if (clauses != null) {
			for (int i = 0; i < clauses.length; i++) {
				if (operators == null) {
					where += clauses[i] + " = ?";
				} else {
					where += clauses[i] + operators[i];
				}

				if (i + 1 != clauses.length) {
					where += " AND ";
				}
			}
		}

		// update always passes null operators, so every clause it builds is an equality test.
		return db.updateWithOnConflict(tableName, cv, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public int deleteFromDatabase(SQLiteDatabase db, String tableName, String[] clauses, String[] whereArgs,
								  String[] operators) {

		String where = "";
		if (clauses != null) {
			for (int i = 0; i < clauses.length; i++) {
				if (operators == null) {
					where += clauses[i] + " = ?";
				} else {
					where += clauses[i] + operators[i];
				}

				if (i + 1 != clauses.length) {
					where += " AND ";
				}
			}
		}

		return db.delete(tableName, where, whereArgs);
	}
	
	/**
	 * Unlike update and delete, this adds WHERE only when clauses is non-null. The columns, the
	 * table name and the clauses go into the SQL text as they stand; only whereArgs are bound as
	 * parameters.
	 */
	public Cursor query(String columns, String tableName, String[] clauses,
			String[] whereArgs, String[] operators) {

        SQLiteDatabase db = getDatabase();

		// columns is the select list, for example "*". Clauses are built the same way as for
		// update and delete.
		String query = "SELECT " + columns + " FROM " + tableName;

		if (clauses != null) {
			query += " WHERE ";
			for (int i = 0; i < clauses.length; i++) {
				if (operators == null) {
					query += clauses[i] + " = ?";
				} else {
					query += clauses[i] + operators[i];
				}

				if (i + 1 != clauses.length) {
					query += " AND ";
				}
			}
		}

		return db.rawQuery(query, whereArgs);
	}

	public Cursor queryAllColumns(String tableName, String[] clauses,
			String[] whereArgs) {
		return query("*", tableName, clauses, whereArgs, null);
	}

	public void beginTransaction() {
		// Stores the connection so that setTransactionSuccessful and endTransaction act on the
		// same one.
		database = getDatabase();
		database.beginTransaction();
	}

	public void dropTable(String tableName) {
		SQLiteDatabase db = getDatabase();

		db.execSQL("DROP TABLE IF EXISTS " + tableName);
	}

	public void dropTableIn(SQLiteDatabase db, String tableName) {
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
	}

	public int deleteAllRows(String tableName) {
		return delete(tableName, null, null, null);
	}

	public Cursor queryTable(String tableName, String[] clauses,
			String[] whereArgs, String[] operators) {

		return query("*", tableName, clauses, whereArgs, operators);
	}

	public void setTransactionSuccessful() {
		// Needs database to have been set first, by beginTransaction or by onUpgrade.
		database.setTransactionSuccessful();
	}

	public Cursor queryAllRows(String tableName) {
		return query("*", tableName, null, null, null);
	}

	public void endTransaction() {
		// Does nothing when no connection has been stored.
		if (database != null) {
			database.endTransaction();
		}
	}

	public SQLiteDatabase openDatabase() {
		// Opens with cipherKey. onCreate or onUpgrade runs here when the file is new or its
		// version is older than 6.
		return super.getWritableDatabase(cipherKey);
	}

	// True only if the table exists and holds at least one row
	public boolean tableExists(String tableName) {

		try {
		    // A missing table throws SQLiteException, which is caught and reported as false.
		    Cursor cursor = getDatabase().rawQuery("SELECT * FROM " + tableName,
					null);
			boolean exists = cursor.moveToFirst();
			cursor.close();

			return exists;
		} catch (SQLiteException e) {
			return false;
		}
	}

	public void execSql(String sql) {
		execSafely(getDatabase(), sql);
	}

}
