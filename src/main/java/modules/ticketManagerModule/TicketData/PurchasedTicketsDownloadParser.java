/*
 * Parses a downloaded purchased-tickets response into the local Purchased_Tickets table. parse
 * opens one transaction, creates the table if missing or else loads the stored rows, then hands
 * each element of the PurchasedTickets array to saveTicket, which fills the shared contentValues
 * and asks shouldInsertTicket whether the row may be written. Tickets bound to another device
 * number are ignored, and a ticket kept back sets skipped, reported under "response". Any
 * exception returns 2 with a ParserException in the bundle; success returns 0.
 */
package modules.ticketManagerModule.TicketData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import core.TicketDatabase;
import core.communication.DownloadUtils;
import core.util.JsonDateConverter;
import core.util.Logger;

import exceptions.IncorrectDeviceIDException;
import exceptions.ParserException;
import exceptions.SDKNotInitializedException;

import java.util.ArrayList;

import modules.common.DeviceNumberProvider;
import modules.ticketManagerModule.TicketStateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedTicketsDownloadParser extends DownloadUtils.Parser {
    /**
     * Ids searched for in a ticket's Fields array to find the ticket type and concession values;
     * protected, so a subclass can change which entries are read.
     */
    protected int ticketTypeCodeId = 4;
    protected int concessionCodeId = 7;
    /**
     * database, contentValues and context are set by parse and reused by saveTicket for every
     * ticket, so saveTicket needs parse to have set them first.
     */
    protected TicketDatabase database;
    protected ContentValues contentValues;
    protected Context context;
    /**
     * Reset to false at each parse and set when any ticket is kept back; its final value is what
     * the caller receives under "response".
     */
    boolean skipped;

    /**
     * Returns the Value of the first entry whose Id matches, or -1 when none does. For
     * [{"Id":4,"Value":12},{"Id":7,"Value":3}] and id 7 the result is 3; an entry without Id, or a
     * matching one without Value, throws JSONException and fails the whole parse.
     */
    private int findValueById(JSONArray fields, int id) throws JSONException {
        for (int i = 0; i < fields.length(); i++) {
            JSONObject item = fields.getJSONObject(i);
            if (item.getInt("Id") == id) {
                return item.getInt("Value");
            }
        }
        return -1;
    }

    /**
     * Reads the id and both activation columns of every stored ticket, with the dates as strings
     * since only their null-ness is compared. Returns null rather than an empty list when the
     * table has no rows, and shouldInsertTicket treats null as permission to write everything.
     */
    private ArrayList<TicketRow> loadExistingTickets() {
        Cursor cursor = database.queryAllRows("Purchased_Tickets");
        ArrayList<TicketRow> tickets = null;
        if (cursor != null && cursor.moveToFirst()) {
            tickets = new ArrayList<TicketRow>();
            do {
                TicketRow t = new TicketRow();
                t.purchasedTicketId = cursor.getLong(cursor.getColumnIndex("Purchased_Tickets_PurchasedTicketId"));
                t.activatedDate = cursor.getString(cursor.getColumnIndex("Purchased_Tickets_ActivatedDate"));
                t.singleRideActivationDate = cursor.getString(cursor.getColumnIndex("Purchased_Tickets_SingleRideActivationDate"));
                tickets.add(t);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tickets;
    }

    /**
     * Returns false only when a stored row with the same id has an activation date or single-ride
     * activation date that the downloaded ticket lacks, so a downloaded copy without a locally
     * recorded activation is not written. Example: stored ActivatedDate set and downloaded one
     * null gives false; both set, or stored one null, gives true; an id not stored yet gives true.
     */
    private boolean shouldInsertTicket(long purchasedTicketId, Long activatedDate, Long singleRideActivationDate, ArrayList<TicketRow> localTickets) {
        if (localTickets != null) {
            for (TicketRow localTicket : localTickets) {
                if (localTicket.purchasedTicketId == purchasedTicketId) {
                    if (localTicket.activatedDate != null && activatedDate == null)
                        return false;
                    if (localTicket.singleRideActivationDate != null && singleRideActivationDate == null)
                        return false;
                    if (localTicket.activatedDate != null && activatedDate != null)
                        return true;
                    if (localTicket.activatedDate == null)
                        return true;
                    return true;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    @Override
    public int parse(Context context, JSONObject jObject, Bundle bundle) {
        this.context = context;
        skipped = false;
        try {
            Logger.info(jObject.toString());
            database = TicketDatabase.getInstance(context);
            contentValues = new ContentValues();
            // The transaction is opened before the table check so table creation and all ticket
            // writes belong to it; endTransaction in the finally block runs whether or not the
            // commit was marked.
            database.beginTransaction();
            ArrayList<TicketRow> localTickets = null;
            // A newly created table leaves localTickets null, so every downloaded ticket is
            // written without comparison.
            if (!database.tableExists("Purchased_Tickets")) {
                database.execSql(
                        "CREATE TABLE Purchased_Tickets ("
                                + "Purchased_Tickets_PurchasedTicketId INTEGER PRIMARY KEY, "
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
                                + "Purchased_Tickets_PeriodOfValidity INTEGER, "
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
            } else {
                localTickets = loadExistingTickets();
            }
            JSONArray ticketsArray = jObject.getJSONArray("PurchasedTickets");
            for (int i = 0; i < ticketsArray.length(); i++) {
                JSONObject t = ticketsArray.getJSONObject(i);
                saveTicket(context, t, localTickets);
            }
            // true means at least one ticket was kept back by shouldInsertTicket.
            bundle.putBoolean("response", skipped);
            // Reached only when every ticket was saved; one failing ticket means no commit mark
            // for any of them.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e.toString());
            bundle.putSerializable("exception", new ParserException(e.getMessage()));
            // The bundle then carries the exception and no "response" value.
            return 2;
        } finally {
            database.endTransaction();
        }
        return 0;
    }

    /**
     * Maps one downloaded ticket into contentValues and writes it unless shouldInsertTicket
     * refuses. Returns the ticket id, or 0 when the ticket carries a DeviceNumber different from
     * this device's; a ticket without DeviceNumber is saved. Keys read with getString, getInt,
     * getLong or getBoolean are required, and a missing one throws and fails the whole parse.
     */
    protected long saveTicket(Context context, JSONObject ticket, ArrayList<TicketRow> localTickets) throws IncorrectDeviceIDException, SDKNotInitializedException, JSONException {
        long purchasedTicketId = 0;

        if (ticket.has("DeviceNumber") && !ticket.getString("DeviceNumber").equals(DeviceNumberProvider.getDeviceNumber(context))) {
            // ticket issued for another device; nothing is stored
        } else {

            // contentValues is shared across tickets, so clearing stops optional columns such as
            // SaleId or ServerData from carrying over from the previous ticket.
            contentValues.clear();
            // With Fields present, type and concession ids come from the entries named by
            // ticketTypeCodeId and concessionCodeId (-1 when absent) and ServerData is not stored;
            // otherwise ServerData, TicketTypeCode and ConcessionCode are required.
            if (ticket.has("Fields")) {
                JSONArray fields = ticket.getJSONArray("Fields");
                contentValues.put("Purchased_Tickets_Fields", fields.toString());
                contentValues.put("Purchased_Tickets_TicketTypeId", findValueById(fields, ticketTypeCodeId));
                contentValues.put("Purchased_Tickets_ConcessionId", findValueById(fields, concessionCodeId));
            } else {
                contentValues.put("Purchased_Tickets_ServerData", ticket.getString("ServerData"));
                contentValues.put("Purchased_Tickets_TicketTypeId", ticket.getInt("TicketTypeCode"));
                contentValues.put("Purchased_Tickets_ConcessionId", ticket.getInt("ConcessionCode"));
            }
            contentValues.put("Purchased_Tickets_TicketToken", ticket.has("TicketToken") ? ticket.getString("TicketToken") : null);
            contentValues.put("Purchased_Tickets_ConcessionName", ticket.getString("ConcessionName"));

            boolean isActive = ticket.getBoolean("IsActive");
            contentValues.put("Purchased_Tickets_IsActive", isActive);
            contentValues.put("Purchased_Tickets_Price", ticket.getInt("Price"));
            purchasedTicketId = ticket.getLong("PurchasedTicketId");
            contentValues.put("Purchased_Tickets_PurchasedTicketId", purchasedTicketId);
            contentValues.put("Purchased_Tickets_RouteName", ticket.getString("RouteName"));

            // IsPersonalized, IsSingleRide, SingleRideActivationDate, SalesId and TransferStatus
            // are stored only when their key is present; a JSON null becomes false, NULL or 0, and
            // an absent key leaves the column out of the insert.
            if (ticket.has("IsPersonalized")) {
                contentValues.put("Purchased_Tickets_IsPersonalized", ticket.isNull("IsPersonalized") ? false : ticket.getBoolean("IsPersonalized"));
            }
            contentValues.put("Purchased_Tickets_TicketTypeDescription", ticket.getString("TicketTypeDescription"));
            contentValues.put("Purchased_Tickets_TicketTypeName", ticket.getString("TicketTypeName"));
            contentValues.put("Purchased_Tickets_ZoneName", ticket.getString("ZoneName"));
            contentValues.put("Purchased_Tickets_Currency", ticket.getString("Currency"));

            // Kept in a local because the inactive-state calculation below needs it.
            long purchasedDate = JsonDateConverter.parseDate(ticket.getString("PurchasedDate"));
            contentValues.put("Purchased_Tickets_PurchasedDate", purchasedDate);
            contentValues.put("Purchased_Tickets_StartDateTime", JsonDateConverter.parseDate(ticket.getString("StartDateTime")));
            contentValues.put("Purchased_Tickets_EndDateTime", JsonDateConverter.parseDate(ticket.getString("EndDateTime")));
            Long activatedDate = JsonDateConverter.parseDate(ticket.getString("ActivatedDate"));
            contentValues.put("Purchased_Tickets_ActivatedDate", activatedDate);
            // Stays 0 when ExpiredDate is null, and that 0 is what resolveTicketState receives for
            // an active ticket while the column itself gets NULL.
            long expiredDate = 0;
            contentValues.put("Purchased_Tickets_ExpiredDate", ticket.isNull("ExpiredDate") ? null : (expiredDate = JsonDateConverter.parseDate(ticket.getString("ExpiredDate"))));
            contentValues.put("Purchased_Tickets_PeriodOfValidity", ticket.isNull("PeriodOfValidity") ? null : ticket.getInt("PeriodOfValidity"));
            contentValues.put("Purchased_Tickets_TimeOfValidity", ticket.isNull("TimeOfValidity") ? null : ticket.getInt("TimeOfValidity"));
            // Likewise stays 0 when ExpirationDays is null and is passed as 0 to
            // resolveInactiveState.
            int expirationDays = 0;
            contentValues.put("Purchased_Tickets_ExpirationDays", ticket.isNull("ExpirationDays") ? null : (expirationDays = ticket.getInt("ExpirationDays")));

            // Active tickets get their state from the expiry date alone, inactive ones from the
            // purchase date and expiration days; only the resulting state id is stored.
            contentValues.put("Purchased_Tickets_TicketState", isActive ? TicketStateUtils.resolveTicketState(expiredDate).getStateId() : TicketStateUtils.resolveInactiveState(purchasedDate, expirationDays).getStateId());

            // Null unless SingleRideActivationDate is present and not JSON null; passed to
            // shouldInsertTicket alongside activatedDate.
            Long singleRideActivationDate = null;
            if (ticket.has("IsSingleRide")) {
                contentValues.put("Purchased_Tickets_IsSingleRide", ticket.isNull("IsSingleRide") ? false : ticket.getBoolean("IsSingleRide"));
            }
            if (ticket.has("SingleRideActivationDate")) {
                singleRideActivationDate = ticket.isNull("SingleRideActivationDate") ? null : JsonDateConverter.parseDate(ticket.getString("SingleRideActivationDate"));
                contentValues.put("Purchased_Tickets_SingleRideActivationDate", singleRideActivationDate);
            }
            if (ticket.has("SalesId")) {
                contentValues.put("Purchased_Tickets_SaleId", ticket.isNull("SalesId") ? 0 : ticket.getLong("SalesId"));
            }
            if (ticket.has("TransferStatus")) {
                contentValues.put("Purchased_Tickets_TransferStatus", ticket.isNull("TransferStatus") ? 0 : ticket.getLong("TransferStatus"));
            }
            // A refused ticket is not written and only sets skipped; the remaining tickets are
            // still processed.
            if (shouldInsertTicket(purchasedTicketId, activatedDate, singleRideActivationDate, localTickets))
                database.insertRow("Purchased_Tickets", contentValues);
            else skipped = true;
        }
        return purchasedTicketId;
    }

    /**
     * Holds just the three stored columns shouldInsertTicket compares; only loadExistingTickets
     * creates instances.
     */
    class TicketRow {
        long purchasedTicketId;
        String activatedDate;
        String singleRideActivationDate;

        private TicketRow() {}
    }
}
