/*
 * Reads the key id and the client private key string from the first row of the PrivateKey table.
 * Both methods query all rows, use only the first, close the cursor on every path, and throw
 * NoPrivateKeyException when the cursor is null or the table is empty.
 */
package modules.ticketManagerModule;

import android.database.Cursor;

import core.TicketDatabase;

import exceptions.NoPrivateKeyException;

public class PrivateKeyReader {

    protected static int getPrivateKeyId(TicketDatabase td) throws NoPrivateKeyException {

        Cursor cursor = td.queryAllRows("PrivateKey");
        if (cursor != null && cursor.moveToFirst()) {

            int keyNumber = cursor.getInt(cursor.getColumnIndex("PrivateKey_KeyId"));
            cursor.close();
            return keyNumber;
        }
        if (cursor != null) {
            cursor.close();
        }
        throw new NoPrivateKeyException();

    }


    protected static String getClientPrivateKey(TicketDatabase td) throws NoPrivateKeyException {

        Cursor cursor = td.queryAllRows("PrivateKey");
        if (cursor != null && cursor.moveToFirst()) {
            String clientPrivatekey = cursor.getString(cursor.getColumnIndex("PrivateKey_ClientPrivateKey"));
            cursor.close();
            return clientPrivatekey;
        }
        if (cursor != null) {
            cursor.close();
        }
        throw new NoPrivateKeyException();

    }



}
