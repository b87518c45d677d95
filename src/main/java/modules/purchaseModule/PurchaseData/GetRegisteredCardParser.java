/*
 * Replaces the CreditCards table with the payment cards in a server response. Creation, clearing
 * and inserts share one transaction, committed only after every PaymentCards entry is stored. On
 * any exception the transaction ends uncommitted and parse returns 2 with a ParserException under
 * "exception"; otherwise it returns 0. An empty array leaves the table empty.
 */
package modules.purchaseModule.PurchaseData;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import core.TicketDatabase;
import core.communication.DownloadUtils;
import core.util.Logger;

import exceptions.ParserException;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetRegisteredCardParser extends DownloadUtils.Parser {
    private TicketDatabase database;
    private ContentValues contentValues;

    @Override
    public int parse(Context context, JSONObject response, Bundle bundle) {
        try {
            Logger.info(response.toString());

            database = TicketDatabase.getInstance(context);
            contentValues = new ContentValues();

			database.beginTransaction();

            if (!database.tableExists("CreditCards")) {
				database.execSql("CREATE TABLE CreditCards ("
                        + "CreditCards_ClientPaymentId"
                        + " INTEGER PRIMARY KEY, "
                        + "CreditCards_CardName TEXT, "
                        + "CreditCards_Description TEXT );");
			}

			// Clearing first means cards the server no longer lists are removed from the table.
			database.deleteAllRows("CreditCards");

            JSONArray array = response.getJSONArray("PaymentCards");

            for (int i = 0; i < array.length(); ++i) {
                JSONObject object = array.getJSONObject(i);

                contentValues.clear();

                contentValues.put("CreditCards_CardName", object.getString("CardName"));
                // getString feeds the INTEGER PRIMARY KEY column; SQLite's integer affinity stores
                // numeric text such as "12" as the integer 12.
                contentValues.put("CreditCards_ClientPaymentId", object.getString("ClientPaymentId"));
                // CardName, ClientPaymentId and Description are each required; getString throws
                // when one is absent, which fails the whole list.
                contentValues.put("CreditCards_Description",  object.getString("Description"));

                database.insertRow("CreditCards", contentValues);
            }

			database.setTransactionSuccessful();
			database.endTransaction();
        } catch (Exception e) {
            // Ends without setTransactionSuccessful, so the transaction is not committed. The
            // database is null when its lookup failed, before any transaction began.
            if (database != null) {
                database.endTransaction();
            }
            e.printStackTrace();
            Logger.error(e.getMessage());
            bundle.putSerializable("exception", new ParserException(e.getMessage()));
            return 2;
        }

        return 0;
    }
}
