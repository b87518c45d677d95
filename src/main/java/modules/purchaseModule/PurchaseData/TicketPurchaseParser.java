/*
 * Stores the tickets returned by a purchase request, reusing PurchasedTicketsDownloadParser's
 * database and contentValues fields and its saveTicket method for each entry. It creates
 * Purchased_Tickets on first use and saves the whole PurchasedTickets array in one transaction. It
 * then puts the id that saveTicket returned for the last entry into the bundle as a long under
 * "response". It returns 0 on success, or 2 with a ParserException under "exception".
 */
package modules.purchaseModule.PurchaseData;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import core.TicketDatabase;
import core.util.Logger;

import exceptions.ParserException;

import modules.ticketManagerModule.TicketData.PurchasedTicketsDownloadParser;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketPurchaseParser extends PurchasedTicketsDownloadParser {

    @Override
    public int parse(Context context, JSONObject response, Bundle bundle) {
        try {
            Logger.info(response.toString());

            database = TicketDatabase.getInstance(context);

			// The table check and creation run before beginTransaction, so a table created here
			// remains even when the saves below are rolled back.
			if (!database.tableExists("Purchased_Tickets")) {
				database.execSql("CREATE TABLE Purchased_Tickets ("
						+ "Purchased_Tickets_PurchasedTicketId"
                        + " INTEGER PRIMARY KEY, "
						+ "Purchased_Tickets_TicketState INTEGER NOT NULL,"
						+ "Purchased_Tickets_TicketTypeId INTEGER, "
						+ "Purchased_Tickets_ConcessionId INTEGER, "
						+ "Purchased_Tickets_ActivatedDate INTEGER, "
						+ "Purchased_Tickets_ConcessionName TEXT, "
						+ "Purchased_Tickets_Fields TEXT, "
						+ "Purchased_Tickets_ServerData TEXT, "
						+ "Purchased_Tickets_IsActive BOOLEAN, "
						+ "Purchased_Tickets_Price INTEGER, "
						+ "Purchased_Tickets_PurchasedDate INTEGER, "
						+ "Purchased_Tickets_RouteName TEXT, "
						+ "Purchased_Tickets_TicketTypeDescription TEXT, "
						+ "Purchased_Tickets_TicketTypeName TEXT, "
						+ "Purchased_Tickets_ZoneName TEXT, "
                        + "Purchased_Tickets_StartDateTime INTEGER, "
                        + "Purchased_Tickets_EndDateTime INTEGER, "
						+ "Purchased_Tickets_PeriodOfValidity"
                        + " INTEGER, "
                        + "Purchased_Tickets_TimeOfValidity INTEGER, "
                        + "Purchased_Tickets_ExpiredDate INTEGER, "
                        + "Purchased_Tickets_Currency TEXT, "
                        + "Purchased_Tickets_TicketToken TEXT, "
                        + "Purchased_Tickets_ExpirationDays INTEGER,"
                        + "Purchased_Tickets_IsPersonalized INTEGER,"
                        + "Purchased_Tickets_IsSingleRide INTEGER,"
                        + "Purchased_Tickets_SingleRideActivationDate INTEGER,"
                        + "Purchased_Tickets_SaleId INTEGER,"
                        + "Purchased_Tickets_TransferStatus INTEGER);");
			}

			contentValues = new ContentValues();

            database.beginTransaction();

            // The id stays 0 when PurchasedTickets is empty, so the caller then receives 0.
            long purchasedTicketId = 0;
            JSONArray array = response.getJSONArray("PurchasedTickets");

            for (int i = 0; i < array.length(); ++i) {
                JSONObject object = array.getJSONObject(i);

                // Each iteration overwrites the id, so with three tickets only the third ticket's
                // id is reported.
                purchasedTicketId = saveTicket(context, object, null);
            }

            // The commit is marked only after every ticket is saved; an exception skips this line,
            // so endTransaction rolls all of the saves back.
            database.setTransactionSuccessful();

            bundle.putLong("response", purchasedTicketId);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e.toString());
            bundle.putSerializable("exception", new ParserException(e.getMessage()));
            return 2;
        } finally {
            // Runs after both the success and the failure paths, so endTransaction is reached
            // whichever code is returned.
            database.endTransaction();
        }

        return 0;
    }
}
