/*
 * Stand-in for SQLCipher's SQLiteException (see SQLiteDatabase here): the platform's exception,
 * which the platform database that this stand-in hands on to throws.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException(String message) {
        super(message);
    }
}
