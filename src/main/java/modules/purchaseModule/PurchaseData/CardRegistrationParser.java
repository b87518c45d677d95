/*
 * Extracts the UriPathPurchase string from a card registration response and returns it under
 * "response" in the bundle, with code 0. A missing or null value throws and takes the failure
 * path, which reports code 2 with a ParserException under "exception".
 */
package modules.purchaseModule.PurchaseData;

import android.content.Context;
import android.os.Bundle;

import core.TicketDatabase;
import core.communication.DownloadUtils;
import core.util.Logger;

import exceptions.ParserException;
import exceptions.SDKNotInitializedException;

import org.json.JSONObject;

public class CardRegistrationParser extends DownloadUtils.Parser {
    private TicketDatabase database;

    @Override
    public int parse(Context context, JSONObject response, Bundle bundle) {
        try {
            Logger.info(response.toString());

            bundle.putString("response", response.getString("UriPathPurchase"));

            return 0;
        } catch (Exception e) {
            try {
                // The database is looked up once per parser instance and kept in the field for
                // later failures.
                if (database == null) {
                    database = TicketDatabase.getInstance(context);
                }

                database.endTransaction();
                e.printStackTrace();
                Logger.error(e.getMessage());
                bundle.putSerializable("exception", new ParserException(e.getMessage()));
                return 2;
            } catch (SDKNotInitializedException sdkNotInitializedException) {
                bundle.putSerializable("exception", new ParserException(e.getMessage()));
                return 2;
            }
        }
    }
}
