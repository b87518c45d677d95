package modules.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import core.TicketDatabase;

import exceptions.IncorrectDeviceIDException;
import exceptions.SDKNotInitializedException;

/**
 * The number that identifies this device to the ticketing server: its Android id, kept in the
 * "DeviceID" table of the ticket database. A stored number that differs from the device's own
 * means the data came from another device.
 */
public class DeviceNumberProvider {

    public static void storeDeviceId(Context context) throws SDKNotInitializedException, IncorrectDeviceIDException {
        TicketDatabase database = TicketDatabase.getInstance(context);
        database.execSql("CREATE TABLE IF NOT EXISTS DeviceID (DeviceID_DeviceNumber TEXT PRIMARY KEY)");
        String deviceNumber = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceNumber == null || deviceNumber.isEmpty()) {
            throw new IncorrectDeviceIDException();
        }
        String stored = getDeviceNumber(context);
        if (stored == null) {
            ContentValues values = new ContentValues();
            values.put("DeviceID_DeviceNumber", deviceNumber);
            database.insertRow("DeviceID", values);
        } else if (!stored.equals(deviceNumber)) {
            throw new IncorrectDeviceIDException();
        }
    }

    /**
     * The stored device number, or null when none is stored.
     */
    public static String getDeviceNumber(Context context) throws SDKNotInitializedException {
        TicketDatabase database = TicketDatabase.getInstance(context);
        if (!database.tableExists("DeviceID")) {
            return null;
        }
        Cursor cursor = database.queryAllRows("DeviceID");
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("DeviceID_DeviceNumber")) : null;
        } finally {
            cursor.close();
        }
    }
}
