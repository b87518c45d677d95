/*
 * Reads, updates and deletes purchased tickets in the Purchased_Tickets table and records
 * activations in Offline_Activated_Tickets, all through TicketDatabase. Every ticket read goes
 * through readPurchasedTickets. It first refuses deferred accounts, then builds one
 * PurchasedTicket per row, recomputes the row's state from its stored dates and writes back any
 * state that changed. Because of that write-back, checkPurchasedTickets runs a full read before
 * the state-filtered query and the expired-ticket delete. activateTicket validates a ticket, then
 * marks it active and logs the activation with coordinates in one transaction.
 */
package modules.ticketManagerModule;

import android.content.ContentValues;
import android.database.Cursor;

import core.SdkConfig;
import core.TicketDatabase;
import core.util.ConnectionChecker;
import core.util.DateFormatter;
import core.util.Logger;

import exceptions.AccountDeferredException;
import exceptions.NoStoredTicketsException;
import exceptions.NoTicketsToUploadException;
import exceptions.OfflineActivationDisabledException;
import exceptions.SDKNotInitializedException;
import exceptions.TicketCanNotBeActivatedException;
import exceptions.TicketNotFoundException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import modules.serverTimeCorrectionModule.ServerTime;
import modules.ticketManagerModule.TicketData.PurchasedTicketBuilder;
import modules.ticketManagerModule.TicketData.PurchasedTicketInfo;
import modules.ticketManagerModule.TicketData.PurchasedTicket;
import modules.ticketManagerModule.TicketData.PurchasedTicket.TicketStateEnum;
import modules.userAccountManagerModule.UserData.User;

import net.sqlcipher.database.SQLiteException;

import sdk.APIProvider;

//Application db methods
public class TicketStore
{
    /**
     * Returns every stored ticket with freshly resolved states. A database error is logged and
     * reported as NoStoredTicketsException, the same exception readPurchasedTickets throws for an
     * empty table.
     */
    public static List<PurchasedTicket> getPurchasedTickets(TicketDatabase ticketDatabase) throws AccountDeferredException, NoStoredTicketsException, SDKNotInitializedException
    {
        Cursor cursor = null;

        try
        {
            cursor = ticketDatabase.queryAllRows("Purchased_Tickets"); //select *from 
            List<PurchasedTicket> purchasedTickets = readPurchasedTickets(ticketDatabase, cursor);
            cursor.close();
            return purchasedTickets;
        }
        catch (SQLiteException e)
        {
            Logger.error(e.getMessage());
            if (cursor != null)
                cursor.close();
            throw new NoStoredTicketsException();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Returns the tickets whose stored state equals ticketState. checkPurchasedTickets runs first
     * so stale states are rewritten before the filter applies; it also throws
     * NoStoredTicketsException when the table has no rows. Rows that exist but don't match give an
     * empty list instead: three EXPIRED tickets queried for the ACTIVE id return an empty list,
     * while an empty table throws.
     */
    public static List<PurchasedTicket> getPurchasedTicketsByState(TicketDatabase ticketDatabase, int ticketState) throws AccountDeferredException, NoStoredTicketsException, SDKNotInitializedException
    {
        Cursor cursor = null;
        List<PurchasedTicket> purchasedTickets = null;
        checkPurchasedTickets(ticketDatabase);
        try
        {
            cursor = ticketDatabase.queryAllColumns("Purchased_Tickets", new String[] { "Purchased_Tickets_TicketState" }, new String[] {Integer.toString(ticketState)});
            purchasedTickets = readPurchasedTickets(ticketDatabase, cursor);

            if (cursor != null)
                cursor.close();
        }
        catch (NoStoredTicketsException e)
        {
            // readPurchasedTickets throws on an empty cursor; here that only means no ticket has
            // this state.
            purchasedTickets = new ArrayList<>();
            if (cursor != null)
                cursor.close();
        }
        catch (SQLiteException e)
        {
            Logger.error(e.getMessage());

            if (cursor != null)
                cursor.close();

            throw new NoStoredTicketsException();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return purchasedTickets;
    }

    /**
     * Turns each cursor row into a PurchasedTicket and returns them in cursor order. On a null or
     * empty cursor it closes the cursor and throws NoStoredTicketsException; otherwise the caller
     * closes it. The deferred-account check runs before any row is read, so a deferred user gets
     * AccountDeferredException even when tickets exist.
     */
    private static List<PurchasedTicket> readPurchasedTickets(TicketDatabase ticketDatabase, Cursor cursor) throws AccountDeferredException, NoStoredTicketsException, SDKNotInitializedException
    {
        User user = APIProvider.getUserAccount();

        if (user.isAccountDeferred())
            throw new AccountDeferredException(user.getDeferredUntil());

        // One builder is reused for all rows; setTicket gives it a fresh ticket per row so no
        // values carry over.
        PurchasedTicketBuilder ticketBuilder = new PurchasedTicketBuilder();

        if ((cursor != null) && (cursor.moveToFirst()))
        {
            List<PurchasedTicket> list = new ArrayList<>();
            do
            {
                ticketBuilder.setTicket(new PurchasedTicket());
                // These locals keep the raw millisecond values that state resolution needs; a null
                // purchase or expiry column leaves them at 0.
                long expiredDate = 0L;
                long soldDate = 0L;
                int expirationDays = 0;

                int isPersonalizedColumn = cursor.getColumnIndex("Purchased_Tickets_IsPersonalized");
                ticketBuilder.withPersonalized(cursor.getInt(isPersonalizedColumn) == 1);

                int ticketTokenColumn = cursor.getColumnIndex("Purchased_Tickets_TicketToken");
                ticketBuilder.withTicketToken(cursor.getString(ticketTokenColumn));

                int purchasedTicketIdColumn = cursor.getColumnIndex("Purchased_Tickets_PurchasedTicketId");
                long ticketId = cursor.getLong(purchasedTicketIdColumn);
                ticketBuilder.withPurchasedTicketId(ticketId);

                int ticketTypeIdColumn = cursor.getColumnIndex("Purchased_Tickets_TicketTypeId");
                ticketBuilder.withTicketTypeId(cursor.getInt(ticketTypeIdColumn));

                int concessionIdColumn = cursor.getColumnIndex("Purchased_Tickets_ConcessionId");
                ticketBuilder.withConcessionId(cursor.getInt(concessionIdColumn));

                int priceColumn = cursor.getColumnIndex("Purchased_Tickets_Price");
                ticketBuilder.withPrice(cursor.getInt(priceColumn));

                int periodOfValidityColumn = cursor.getColumnIndex("Purchased_Tickets_PeriodOfValidity");
                // Null numeric columns become 0 and null date columns become null Date values.
                ticketBuilder.withPeriodOfValidity(cursor.isNull(periodOfValidityColumn) ? 0 : cursor.getInt(periodOfValidityColumn));

                int timeOfValidityColumn = cursor.getColumnIndex("Purchased_Tickets_TimeOfValidity");
                ticketBuilder.withTimeOfValidity(cursor.isNull(timeOfValidityColumn) ? 0 : cursor.getInt(timeOfValidityColumn));

                // a null column leaves expirationDays at 0 for the state check below
                int expirationDaysColumn = cursor.getColumnIndex("Purchased_Tickets_ExpirationDays");
                ticketBuilder.withExpirationDays(cursor.isNull(expirationDaysColumn) ? 0 : (expirationDays = cursor.getInt(expirationDaysColumn)));

                int concessionNameColumn = cursor.getColumnIndex("Purchased_Tickets_ConcessionName");
                ticketBuilder.withConcessionName(cursor.getString(concessionNameColumn));

                int routeNameColumn = cursor.getColumnIndex("Purchased_Tickets_RouteName");
                ticketBuilder.withRouteName(cursor.getString(routeNameColumn));

                int zoneNameColumn = cursor.getColumnIndex("Purchased_Tickets_ZoneName");
                ticketBuilder.withZoneName(cursor.getString(zoneNameColumn));

                int ticketTypeNameColumn = cursor.getColumnIndex("Purchased_Tickets_TicketTypeName");
                ticketBuilder.withTicketTypeName(cursor.getString(ticketTypeNameColumn));

                int ticketTypeDescriptionColumn = cursor.getColumnIndex("Purchased_Tickets_TicketTypeDescription");
                ticketBuilder.withTicketTypeDescription(cursor.getString(ticketTypeDescriptionColumn));

                int currencyColumn = cursor.getColumnIndex("Purchased_Tickets_Currency");
                ticketBuilder.withCurrency(cursor.getString(currencyColumn));

                int fieldsColumn = cursor.getColumnIndex("Purchased_Tickets_Fields");
                ticketBuilder.withFields(cursor.getString(fieldsColumn));

                int serverDataColumn = cursor.getColumnIndex("Purchased_Tickets_ServerData");
                ticketBuilder.withServerData(cursor.getString(serverDataColumn));

                int purchasedDateColumn = cursor.getColumnIndex("Purchased_Tickets_PurchasedDate");
                // The assignment inside the expression captures the purchase time for
                // resolveInactiveState.
                ticketBuilder.withPurchasedDate(cursor.isNull(purchasedDateColumn) ? null : new Date(soldDate = cursor.getLong(purchasedDateColumn)));

                int startDateColumn = cursor.getColumnIndex("Purchased_Tickets_StartDateTime");
                ticketBuilder.withStartDate(cursor.isNull(startDateColumn) ? null : new Date(cursor.getLong(startDateColumn)));

                int endDateColumn = cursor.getColumnIndex("Purchased_Tickets_EndDateTime");
                ticketBuilder.withEndDate(cursor.isNull(endDateColumn) ? null : new Date(cursor.getLong(endDateColumn)));

                int activatedDateColumn = cursor.getColumnIndex("Purchased_Tickets_ActivatedDate");
                ticketBuilder.withActivatedDate(cursor.isNull(activatedDateColumn) ? null : new Date(cursor.getLong(activatedDateColumn)));

                int expiredDateColumn = cursor.getColumnIndex("Purchased_Tickets_ExpiredDate");
                // The expiry time is captured here for resolveTicketState; a null expiry leaves 0
                // as its input.
                ticketBuilder.withExpiredDate(cursor.isNull(expiredDateColumn) ? null : new Date(expiredDate = cursor.getLong(expiredDateColumn)));

                int isSingleRideColumn = cursor.getColumnIndex("Purchased_Tickets_IsSingleRide");
                ticketBuilder.withSingleMetroRide(cursor.isNull(isSingleRideColumn) ? false : cursor.getInt(isSingleRideColumn) == 1);

                int singleRideActivationDateColumn = cursor.getColumnIndex("Purchased_Tickets_SingleRideActivationDate");
                ticketBuilder.withSingleRideActivationDate(cursor.isNull(singleRideActivationDateColumn) ? null : new Date(cursor.getLong(singleRideActivationDateColumn)));

                int ticketStateColumn = cursor.getColumnIndex("Purchased_Tickets_TicketState");
                // The stored state is only compared with the resolved one; the built ticket always
                // carries the resolved state.
                int ticketStateId = cursor.getInt(ticketStateColumn);
                int ticketState;

                int isActiveColumn = cursor.getColumnIndex("Purchased_Tickets_IsActive");
                boolean isActive = cursor.getInt(isActiveColumn) == 1;

                // Active rows are judged by their expiry time, inactive rows by purchase time and
                // expirationDays.
                if (isActive)
                    ticketState = TicketStateUtils.resolveTicketState(expiredDate).getStateId();
                else
                    ticketState = TicketStateUtils.resolveInactiveState(soldDate, expirationDays).getStateId();

                // Writing the recomputed state back lets later state-filtered queries and
                // deleteExpiredTickets see it. A row stored as state A that resolves to state B is
                // updated to B in the database and returned as B.
                if (ticketStateId != ticketState)
                    updateTicketState( ticketDatabase, ticketState, ticketId);

                int saleIdColumn = cursor.getColumnIndex("Purchased_Tickets_SaleId");
                ticketBuilder.withSaleId( cursor.isNull(saleIdColumn) ? 0L : cursor.getLong(saleIdColumn));

                int transferStateColumn = cursor.getColumnIndex("Purchased_Tickets_TransferStatus");
                // A null transfer status is looked up as id 0.
                ticketBuilder.withTransferState(TicketStateUtils.findTransferStateById(cursor.isNull(transferStateColumn) ? 0 : cursor.getInt(transferStateColumn)));
                ticketBuilder.withTicketState(TicketStateUtils.findTicketStateById(ticketState));
                list.add(ticketBuilder.build());
            }
            while (cursor.moveToNext());
            return list;
        }
        // Reached only when the cursor is null or has no rows.
        if (cursor != null)
            cursor.close();

        throw new NoStoredTicketsException();
    }

    /**
     * Returns the ticket with this id, its state refreshed like any other read. No matching row
     * surfaces as TicketNotFoundException; a database error is logged and reported as
     * NoStoredTicketsException.
     */
    public static PurchasedTicket getPurchasedTicket(TicketDatabase ticketDatabase, long ticketId) throws AccountDeferredException, NoStoredTicketsException, SDKNotInitializedException, TicketNotFoundException
    {
        Cursor cursor = null;

        try
        {
            cursor = ticketDatabase.queryAllColumns( "Purchased_Tickets", new String[] { "Purchased_Tickets_PurchasedTicketId" }, new String[] { Long.toString(ticketId) });

            List<PurchasedTicket> list = readPurchasedTickets(ticketDatabase, cursor);
            // The query filters on the ticket id, so the first row is the requested ticket.
            PurchasedTicket purchasedTicket = list.get(0);
            cursor.close();
            return purchasedTicket;
        }
        catch (NoStoredTicketsException ex)
        {
            if (cursor != null)
                cursor.close();

            throw new TicketNotFoundException();
        }
        catch (SQLiteException sqlEx)
        {
            if (cursor != null)
                cursor.close();

            Logger.error(sqlEx.getMessage());

            throw new NoStoredTicketsException();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Activates an INACTIVE ticket at server time and returns it with its new dates and ACTIVE
     * state. The checks run in order: connectivity, ticket lookup, state, then start date.
     */
    public static PurchasedTicket activateTicket(TicketDatabase ticketDatabase, long ticketId, double latitude, double longitude) throws AccountDeferredException, NoStoredTicketsException,
            OfflineActivationDisabledException,SDKNotInitializedException, TicketCanNotBeActivatedException, TicketNotFoundException
    {
        // Throws when there is no connection unless SdkConfig.isOnlineTicketActivationDisabled
        // returns true; with a connection this check always passes.
        if( !ConnectionChecker.isConnected(APIProvider.getContext()) && !SdkConfig.isOnlineTicketActivationDisabled( APIProvider.getContext()) ) {
            throw new OfflineActivationDisabledException();
        } else {
            Cursor cursor = ticketDatabase.queryAllColumns("Purchased_Tickets", new String[]{"Purchased_Tickets_PurchasedTicketId"}, new String[]{Long.toString(ticketId)});
            PurchasedTicketBuilder ticketBuilder = new PurchasedTicketBuilder();

            try {
                // Reading also refreshes the stored state, so a ticket that has expired since the
                // last read fails the state check below. With no matching row,
                // readPurchasedTickets throws NoStoredTicketsException here.
                ticketBuilder.setTicket( readPurchasedTickets(ticketDatabase, cursor).get(0));
            } finally {
                cursor.close();
            }
            // Activation time comes from ServerTime, and the same value is stored as the activated
            // date on the ticket and in the offline log.
            long activationTime = ServerTime.getServerTime(0);
            if (ticketBuilder.build() == null)
                throw new TicketNotFoundException();

            if (ticketBuilder.build().getTicketState() != TicketStateEnum.INACTIVE)
                throw new TicketCanNotBeActivatedException(ticketBuilder.build().getTicketState());

            // A ticket whose start date is later than the activation time is refused, with the
            // start date formatted into the exception.
            if ((ticketBuilder.build().getStartDate() != null) && (ticketBuilder.build().getStartDate().after(new Date(activationTime))))
                throw new TicketCanNotBeActivatedException(DateFormatter.format(ticketBuilder.build().getStartDate(), "yyyy/MM/dd HH:mm:ss"));

            // Expiry is derived by computeExpiry from the ticket's time of validity, period of
            // validity and end date.
            long expiryTime = TicketStateUtils.computeExpiry(ticketBuilder.build().getTimeOfValidity(), ticketBuilder.build().getPeriodOfValidity(), ticketBuilder.build().getEndDate());

            // Begun after the checks above, so a refusal leaves no transaction open.
            ticketDatabase.beginTransaction();
            ContentValues contentValues = new ContentValues();

            ticketBuilder.withActivatedDate(new Date(activationTime));
            contentValues.put("Purchased_Tickets_ActivatedDate", activationTime);

            ticketBuilder.withExpiredDate(new Date(expiryTime));
            contentValues.put("Purchased_Tickets_ExpiredDate", expiryTime);

            ticketBuilder.withTicketState(TicketStateEnum.ACTIVE);
            contentValues.put("Purchased_Tickets_TicketState", TicketStateEnum.ACTIVE.getStateId());

            // With IsActive set, later reads resolve this ticket's state from the expired date
            // written above instead of from its purchase date.
            contentValues.put("Purchased_Tickets_IsActive", true);

            ticketDatabase.update("Purchased_Tickets", contentValues, new String[]{"Purchased_Tickets_PurchasedTicketId"}, new String[]{Long.toString(ticketId)});

            // The log row is written inside the same transaction as the ticket update, so both
            // commit together.
            saveOfflineActivatedTicket( ticketDatabase, ticketId, activationTime, expiryTime, latitude, longitude);

            ticketDatabase.setTransactionSuccessful();
            ticketDatabase.endTransaction();

            return ticketBuilder.build();
        }
    }

    /**
     * Writes only the state column for one ticket id; readPurchasedTickets calls it while its
     * cursor is still open.
     */
    private static void updateTicketState( TicketDatabase ticketDatabase, int ticketState, long ticketId)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("Purchased_Tickets_TicketState", ticketState);

        ticketDatabase.update("Purchased_Tickets", contentValues, new String[] { "Purchased_Tickets_PurchasedTicketId" }, new String[] { Long.toString(ticketId) });
    }

    /**
     * Records a single-ride activation time in the offline table, creating the table on first use.
     * The update-then-insert pair keeps one row per ticket id, the table's primary key. A first
     * call inserts a row holding only the id and this date; a later call overwrites the date on
     * that row.
     */
    public static void saveSingleRideActivation( TicketDatabase ticketDatabase, long ticketId, long singleRideActivationDate)
    {
        if( !ticketDatabase.tableExists("Offline_Activated_Tickets") )
        {
            // Same schema as in saveOfflineActivatedTicket; whichever method writes first creates
            // the table.
            String query = "CREATE TABLE Offline_Activated_Tickets (Offline_Activated_Tickets_PurchasedTicketId INTEGER PRIMARY KEY, Offline_Activated_Tickets_Latitude TEXT, Offline_Activated_Tickets_Longitude TEXT, Offline_Activated_Tickets_ExpiredDate INTEGER, Offline_Activated_Tickets_ActivatedDate INTEGER, Offline_Activated_Tickets_SingleRideActivationDate INTEGER);";
            ticketDatabase.execSql(query);
        }

        ContentValues values = new ContentValues();
        values.put("Offline_Activated_Tickets_PurchasedTicketId", ticketId);
        values.put("Offline_Activated_Tickets_SingleRideActivationDate", singleRideActivationDate);

        ticketDatabase.beginTransaction();

        int updated = ticketDatabase.update("Offline_Activated_Tickets", values, new String[] { "Offline_Activated_Tickets_PurchasedTicketId" }, new String[] { Long.toString( ticketId )});

        if( updated == 0 )
            ticketDatabase.insertRow("Offline_Activated_Tickets", values);

        ticketDatabase.setTransactionSuccessful();
        ticketDatabase.endTransaction();
    }

    /**
     * Logs an activation with its dates and coordinates as a new row, creating the table on first
     * use. Unlike saveSingleRideActivation, it always inserts and never updates.
     */
    public static void saveOfflineActivatedTicket( TicketDatabase ticketDatabase, long ticketId, long activatedDate,long expiredDate, double latitude, double longitude )
    {
        if( !ticketDatabase.tableExists("Offline_Activated_Tickets") ) {
            String query = "CREATE TABLE Offline_Activated_Tickets (Offline_Activated_Tickets_PurchasedTicketId INTEGER PRIMARY KEY, Offline_Activated_Tickets_Latitude TEXT, Offline_Activated_Tickets_Longitude TEXT, Offline_Activated_Tickets_ExpiredDate INTEGER, Offline_Activated_Tickets_ActivatedDate INTEGER, Offline_Activated_Tickets_SingleRideActivationDate INTEGER);";
            ticketDatabase.execSql(query);
        }

        ContentValues values = new ContentValues();
        values.put("Offline_Activated_Tickets_PurchasedTicketId", ticketId);
        values.put("Offline_Activated_Tickets_ActivatedDate", activatedDate);
        values.put("Offline_Activated_Tickets_ExpiredDate", expiredDate);
        // The double coordinates go into TEXT columns and are read back with getDouble in
        // readOfflineActivatedTickets.
        values.put("Offline_Activated_Tickets_Latitude", latitude);
        values.put("Offline_Activated_Tickets_Longitude", longitude);

        ticketDatabase.insertRow("Offline_Activated_Tickets", values);
    }

    /**
     * Runs a full read only for its effects: AccountDeferredException for a deferred account,
     * NoStoredTicketsException for an empty table, and write-back of changed states. The list is
     * discarded.
     */
    public static void checkPurchasedTickets(TicketDatabase ticketDatabase) throws AccountDeferredException, NoStoredTicketsException, SDKNotInitializedException
    {
        getPurchasedTickets(ticketDatabase);
    }

    /**
     * Reading every ticket resolves its state and stores each state that changed.
     */
    public static void updateTicketStates(TicketDatabase ticketDatabase) throws AccountDeferredException, NoStoredTicketsException, SDKNotInitializedException
    {
        getPurchasedTickets(ticketDatabase);
    }

    /**
     * Stores the single-ride activation date on the ticket row, then records it in the offline
     * table. The two writes commit in separate transactions, the second inside
     * saveSingleRideActivation.
     */
    public static void updateSingleRideActivationDate(TicketDatabase ticketDatabase, long singleRideActivationDate, long ticketId)
    {
        ContentValues contentValues = new ContentValues();

        contentValues.put("Purchased_Tickets_SingleRideActivationDate", singleRideActivationDate);

        ticketDatabase.beginTransaction();
        ticketDatabase.update("Purchased_Tickets", contentValues, new String[] { "Purchased_Tickets_PurchasedTicketId"}, new String[] { Long.toString( ticketId )});
        ticketDatabase.setTransactionSuccessful();
        ticketDatabase.endTransaction();

        saveSingleRideActivation(ticketDatabase, ticketId, singleRideActivationDate);
    }

    /**
     * Deletes tickets whose stored state is EXPIRED and returns how many were removed. The full
     * read beforehand first writes EXPIRED to tickets that have run out since the last read, so
     * they are included. That read also makes an empty table throw NoStoredTicketsException
     * instead of returning 0.
     */
    public static int deleteExpiredTickets(TicketDatabase ticketDatabase) throws AccountDeferredException, NoStoredTicketsException, SDKNotInitializedException
    {
        int deletedTickets;
        checkPurchasedTickets(ticketDatabase);

        ticketDatabase.beginTransaction();

        deletedTickets = ticketDatabase.delete("Purchased_Tickets", new String[] { "Purchased_Tickets_TicketState"}, new String[] { Integer.toString(TicketStateEnum.EXPIRED.getStateId())}, null);

        ticketDatabase.setTransactionSuccessful();
        ticketDatabase.endTransaction();

        return deletedTickets;
    }

    /**
     * Removes every purchased ticket and returns the count, or returns 0 without touching the
     * database when the table does not exist.
     */
    public static int deletePurchasedTickets(TicketDatabase ticketDatabase)
    {
        if (ticketDatabase.tableExists("Purchased_Tickets"))
        {
            ticketDatabase.beginTransaction();

            int deletedTickets = ticketDatabase.delete("Purchased_Tickets",
                    null, null, null);

            ticketDatabase.setTransactionSuccessful();
            ticketDatabase.endTransaction();

            return deletedTickets;
        }
        return 0;
    }

    /**
     * Returns the logged activations. An empty table ends as NoTicketsToUploadException, and so
     * does a SQLiteException from the query, which is logged first.
     */
    public static List<PurchasedTicketInfo> getOfflineActivatedTickets(TicketDatabase ticketDatabase) throws NoTicketsToUploadException
    {
        Cursor cursor = null;
        try
        {
            cursor = ticketDatabase.queryAllRows("Offline_Activated_Tickets");
            List<PurchasedTicketInfo> result = readOfflineActivatedTickets(cursor);
            cursor.close();

            return result;
        }
        catch (SQLiteException ex)
        {
            if (cursor != null)
                cursor.close();

            Logger.error(ex.getMessage());
            throw new NoTicketsToUploadException();
        }
    }

    /**
     * Clears the activation log and returns the number of rows removed.
     */
    public static int deleteOfflineActivatedTickets(TicketDatabase ticketDatabase)
    {
        ticketDatabase.beginTransaction();
        int deletedTickets = ticketDatabase.deleteAllRows("Offline_Activated_Tickets");
        ticketDatabase.setTransactionSuccessful();
        ticketDatabase.endTransaction();

        return deletedTickets;
    }
    /**
     * Builds one PurchasedTicketInfo per row. On a null or empty cursor it closes the cursor and
     * throws; otherwise the caller closes it.
     */
    private static List<PurchasedTicketInfo> readOfflineActivatedTickets(Cursor cursor) throws NoTicketsToUploadException
    {
        if ((cursor == null) || (!cursor.moveToFirst()))
        {
            if (cursor != null)
                cursor.close();
            throw new NoTicketsToUploadException();
        }
        List<PurchasedTicketInfo> offlineActivatedTickets = new ArrayList<>();
        do
        {
            PurchasedTicketInfo ticketInfo = new PurchasedTicketInfo();

            int ticketIdColumnIndex = cursor.getColumnIndex("Offline_Activated_Tickets_PurchasedTicketId");
            ticketInfo.setPurchasedTicketId(cursor.getLong(ticketIdColumnIndex));

            int activatedDateColumnIndex = cursor.getColumnIndex("Offline_Activated_Tickets_ActivatedDate");
            // The dates are stored as millisecond integers and handed on in their text form, or as
            // null when absent.
            ticketInfo.setActivatedDate(cursor.isNull(activatedDateColumnIndex) ? null : cursor.getString(activatedDateColumnIndex));

            int expiredDateColumnIndex = cursor.getColumnIndex("Offline_Activated_Tickets_ExpiredDate");
            ticketInfo.setExpiredDate(cursor.isNull(expiredDateColumnIndex) ? null : cursor.getString(expiredDateColumnIndex));

            int latitudeColumnIndex = cursor.getColumnIndex("Offline_Activated_Tickets_Latitude");
            // Missing coordinates, as in rows written only by saveSingleRideActivation, become
            // 0.0.
            ticketInfo.setLatitude(cursor.isNull(latitudeColumnIndex) ? 0.0D : cursor.getDouble(latitudeColumnIndex));

            int longitudeColumnIndex = cursor.getColumnIndex("Offline_Activated_Tickets_Longitude");
            ticketInfo.setLongitude(cursor.isNull(longitudeColumnIndex) ? 0.0D : cursor.getDouble(longitudeColumnIndex));

            int singleRideActivationDateColumnIndex = cursor.getColumnIndex("Offline_Activated_Tickets_SingleRideActivationDate");
            ticketInfo.setSingleRideActivationDate(cursor.isNull(singleRideActivationDateColumnIndex) ? null : cursor.getString(singleRideActivationDateColumnIndex));
            offlineActivatedTickets.add(ticketInfo);
        }
        while (cursor.moveToNext());

        return offlineActivatedTickets;
    }
}
