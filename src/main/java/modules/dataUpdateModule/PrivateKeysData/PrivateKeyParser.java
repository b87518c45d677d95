/*
 * Stores the client private key from a server response in the PrivateKey table, creating the table
 * on first use and clearing earlier rows before the insert. parse reads ClientPrivateKey and
 * KeyId, then clears and reinserts. It returns 0 on success, or 2 after putting a ParserException
 * under "exception" in the bundle.
 */
package modules.dataUpdateModule.PrivateKeysData;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import core.TicketDatabase;
import core.communication.DownloadUtils;
import core.util.Logger;

import exceptions.ParserException;

import org.json.JSONObject;

public class PrivateKeyParser extends DownloadUtils.Parser {
    private ContentValues values;
    private TicketDatabase database;

    @Override
    public int parse(Context context, JSONObject response, Bundle bundle) {
        try {
            // The response carries the client private key, so its content is not logged
            Logger.info("PrivateKey Response received");

            this.database = TicketDatabase.getInstance(context);

            // The table is created lazily, so the first response on a device builds it with
            // ClientPrivateKey as the primary key.
            if (!this.database.tableExists("PrivateKey")) {
                this.database.execSql("CREATE TABLE PrivateKey (PrivateKey_ClientPrivateKey TEXT PRIMARY KEY, PrivateKey_KeyId INTEGER );");
            }

            this.values = new ContentValues();
            values.put("PrivateKey_ClientPrivateKey", response.getString("ClientPrivateKey"));
            values.put("PrivateKey_KeyId", response.getInt("KeyId"));

            Logger.logInfo("PARSED KEY IDPrivateKey_KeyId", "" + response.getInt("KeyId"));

            // Clearing once the new key is read keeps at most one key row, the latest one received.
            this.database.deleteAllRows("PrivateKey");
            this.database.insertRow("PrivateKey", values);

        } catch (Exception e) {
            // A missing ClientPrivateKey, or a missing or non-numeric KeyId, throws before the
            // delete, so the stored row is left untouched.
            bundle.putSerializable("exception", new ParserException(e.getMessage()));
            return 2;
        }
        return 0;
    }
}
