/*
 * Exercises the purchased-ticket jobs end to end: download and reading, online and offline
 * activation, state updates, deletion of expired tickets, signing and reading the signed data over
 * HCE, the FlashPass, the purchase URL and ticket tokens. Before each test the SDK is reset,
 * updated and given a freshly registered user. sell() creates tickets for that user on the
 * server's ticket store, and the next download() brings them into the Purchased_Tickets table.
 * Helpers overwrite stored columns, take the network away, count rows from another thread to show
 * no transaction was left open, and decode and verify signed payloads. tearDown resets the clock
 * offset that some tests move.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.SdkTestSupport.RESELLER_ID;
import static testsupport.SdkTestSupport.RESELLER_KEY;
import static testsupport.SdkTestSupport.context;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import core.AppPreferences;
import core.SdkConfig;
import core.TicketDatabase;

import exceptions.NoStoredTicketsException;
import exceptions.OfflineActivationDisabledException;
import exceptions.TicketCanNotBeActivatedException;
import exceptions.TicketCanNotBeSignedException;
import exceptions.TicketNotFoundException;

import garvovia.vixtechnology.com.vixmticketingsdk.R;

import java.io.IOException;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import modules.AtacPurchaseModule.dataStructureModule.ticketToken.OrderedTicket;
import modules.ticketManagerModule.TicketData.PurchasedTicket;
import modules.ticketManagerModule.TicketData.PurchasedTicket.TicketStateEnum;
import modules.ticketManagerModule.TicketData.PurchasedTicketsDownloadParser;
import modules.util.StringCodec;

import net.velberio.libatacnfchce.biz.HceWorker;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

import mts.MtsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppTestSupport;
import testsupport.SdkTestSupport;
import testsupport.SdkTestSupport.RecordingHandler;

@RunWith(RobolectricTestRunner.class)
public class TicketJobsTest {

    /**
     * Ticket type ids for sell(). Per the tests below, BIT is a single metro ride valid 100
     * minutes once activated, and DAY is named "DAY" with 1440 minutes of validity and a price of
     * 7.0 EUR.
     */
    private static final int BIT = 1;
    private static final int DAY = 2;
    /**
     * Milliseconds in a day. Tickets sold 400 days back are already EXPIRED when downloaded.
     */
    private static final long DAY_MS = 86400000L;

    private MtsServer server;
    private long userId;
    /**
     * The network info saved by setOnline(false) and given back by setOnline(true).
     */
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.server();
        SdkTestSupport.resetSdk();
        RecordingHandler update = new RecordingHandler();
        APIProvider.initAndUpdate(context(), RESELLER_ID, RESELLER_KEY, update);
        update.await();
        // The id of the user this registration logs in is what sell() attaches to each ticket.
        userId = loginNewUser();
    }

    @After
    public void tearDown() {
        server.data.clockOffsetSeconds = 0;
    }

    /** Registers a new user, which logs it in, and returns its id. */
    private static long loginNewUser() throws Exception {
        // System.nanoTime gives each call a new account name, so repeated registrations do not
        // reuse one.
        String account = "rider" + System.nanoTime();
        RecordingHandler h = new RecordingHandler();
        APIProvider.registerUser(account + "@example.com", account, "secret1", h);
        assertEquals("User registered", h.await().last().getMessage());
        return APIProvider.getUserAccount().getId();
    }

    private long sell(int type, long purchasedDate) throws Exception {
        // The last argument is a purchase session. The token test passes the SessionID of a
        // purchase URL there instead of null.
        return server.tickets.sell(userId, type, purchasedDate, null);
    }

    private RecordingHandler download() throws Exception {
        RecordingHandler h = new RecordingHandler();
        APIProvider.downloadPurchasedTickets(h);
        // Returns the handler after it has received the download's responses, so callers can read
        // last() or messages().
        return h.await();
    }

    /** Counts the stored ticket rows on another thread, whose connection waits while a transaction is open. */
    private static int ticketRowsReadByAnotherThread() throws Exception {
        // The 5 second limit turns a transaction left open on the test thread into a timeout that
        // fails the test instead of blocking it.
        return Executors.newSingleThreadExecutor().submit(() -> TicketDatabase.getInstance(context())
                .queryAllRows("Purchased_Tickets").getCount()).get(5, TimeUnit.SECONDS);
    }

    /** Takes the network away, or gives back the one taken. */
    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            // Only going offline saves the current network. Calling setOnline(true) without a
            // previous setOnline(false) sets the initial null, which is still offline.
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(online ? network : null);
    }

    /** Sets a column of a stored ticket, as the download of a ticket with that value would. */
    private static void setColumn(long id, String column, Integer value) throws Exception {
        ContentValues values = new ContentValues();
        // Column names are "Purchased_Tickets_" plus the short name. A null value writes SQL NULL
        // into the column.
        values.put("Purchased_Tickets_" + column, value);
        // Only the row whose PurchasedTicketId equals id is changed.
        TicketDatabase.getInstance(context()).update("Purchased_Tickets", values,
                new String[] {"Purchased_Tickets_PurchasedTicketId"}, new String[] {Long.toString(id)});
    }

    @Test
    public void downloadStoresTheTicketsTheUserBought() throws Exception {
        long bit = sell(BIT, server.data.now());
        long day = sell(DAY, server.data.now());

        // Both tickets come back from a single download and are stored, so the list holds 2.
        assertEquals("Purchased tickets downloaded", download().last().getMessage());

        List<PurchasedTicket> stored = APIProvider.getStoredPurchasedTickets();
        assertEquals(2, stored.size());
        PurchasedTicket ticket = APIProvider.getTicketWithId(day);
        assertEquals(day, ticket.getTicketId());
        // The sale id and both dates are checked against the server's own record of the ticket.
        // Stored dates are turned back into the server's string form through MtsServer.date before
        // comparing.
        assertEquals(server.tickets.ticket(day).getLong("SalesId"), ticket.getSaleId());
        assertEquals("DAY", ticket.getTicketTypeName());
        assertEquals("24 hours", ticket.getTicketTypeDescription());
        assertEquals("Standard", ticket.getConcessionName());
        assertEquals("Zone A", ticket.getZoneName());
        assertEquals("Metro", ticket.getRouteName());
        assertEquals("EUR", ticket.getCurrency());
        assertEquals(7.0, ticket.getTicketPriceDouble(), 0);
        assertEquals(server.tickets.ticket(day).getString("PurchasedDate"), MtsServer.date(ticket.getPurchaseDate().getTime()));
        assertEquals(server.tickets.ticket(day).getString("EndDateTime"), MtsServer.date(ticket.getEndDate().getTime()));
        // A freshly downloaded ticket stays INACTIVE until it is activated.
        assertEquals(TicketStateEnum.INACTIVE, ticket.getTicketState());
        assertTrue(APIProvider.getTicketWithId(bit).isSingleMetroRide());
    }

    @Test
    public void aDownloadedTicketThatCanNotBeReadFailsTheDownload() throws Exception {
        JSONObject ticket = server.tickets.ticket(sell(DAY, server.data.now()));
        // Without RouteName the ticket can not be read, and the parser returns 2 for the whole
        // answer instead of 0.
        ticket.remove("RouteName");
        JSONObject response = new JSONObject().put("PurchasedTickets", new JSONArray().put(ticket));
        assertEquals(2, new PurchasedTicketsDownloadParser().parse(context(), response, new Bundle()));
    }

    @Test
    public void anUpgradeFromVersion5CopiesEveryRowOfALargeTableAndRebuildsAnEmptyOne() throws Exception {
        // The database file name is StringCodec.encode of a fixed name followed by "4.db". Opening
        // it directly lets the test reshape it before the SDK opens it again.
        String path = context().getDatabasePath(StringCodec.encode("mticketingsdk-crypt4") + "4.db").getPath();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        // Purchased_Tickets is replaced by a table with only its id column. The later download
        // only works if the upgrade rebuilds that table.
        old.execSQL("DROP TABLE IF EXISTS Purchased_Tickets");
        old.execSQL("CREATE TABLE Purchased_Tickets (Purchased_Tickets_PurchasedTicketId INTEGER PRIMARY KEY)");
        for (int i = 0; i < 3; i++) {
            // This inserts three PrivateKey rows whose first value is the index followed by 1 <<
            // 20 = 1,048,576 "k" characters, so each row is over a megabyte. With the key row from
            // setUp, a full copy leaves 4 rows.
            old.execSQL("INSERT INTO PrivateKey VALUES (?, ?)", new Object[] {i + "k".repeat(1 << 20), i});
        }
        // Marking the file as version 5 makes the next open run the upgrade from version 5.
        old.setVersion(5);
        old.close();
        // Clearing the singleton makes getInstance open the file again and so run the upgrade.
        AppTestSupport.setStatic(TicketDatabase.class, "instance", null);
        assertEquals(4, TicketDatabase.getInstance(context()).queryAllRows("PrivateKey").getCount());

        sell(DAY, server.data.now());
        assertEquals("Purchased tickets downloaded", download().last().getMessage());
        // The one DAY ticket sold lands in the rebuilt table.
        assertEquals(1, APIProvider.getStoredPurchasedTickets().size());
    }

    @Test
    public void aDownloadAnsweredAfterAnotherRequestStartedIsStillHandledAsADownload() throws Exception {
        sell(DAY, server.data.now());

        RecordingHandler h = new RecordingHandler();
        APIProvider.downloadPurchasedTickets(h);
        // getServerTime starts, with no handler, while the download may still be waiting for its
        // answer. The download's handler must still end with the download's own message.
        APIProvider.getServerTime(null);
        assertEquals("Purchased tickets downloaded", h.await().last().getMessage());
    }

    @Test
    public void theReadCallsReturnTheStoredTicketsAndAMissingIdIsNotFound() throws Exception {
        long first = sell(BIT, server.data.now());
        long second = sell(DAY, server.data.now());
        download();

        RecordingHandler all = new RecordingHandler();
        // The handler overload returns the list and also reports its size as "returned 2 tickets".
        assertEquals(2, APIProvider.getStoredPurchasedTickets(all).size());
        assertEquals("returned 2 tickets", all.await().last().getMessage());
        // Both tickets are INACTIVE and come back in the order they were sold.
        assertEquals(Arrays.asList(first, second), ids(APIProvider.getStoredPurchasedTicketsWithState(
                TicketStateEnum.INACTIVE, null)));
        RecordingHandler byId = new RecordingHandler();
        assertEquals(second, APIProvider.getTicketWithId(second, byId).getTicketId());
        // The message for a found ticket gives its state, its concession name and its type name.
        assertEquals("INACTIVE, Standard DAY", byId.await().last().getMessage());

        RecordingHandler missing = new RecordingHandler();
        // An id 1000 past the last one sold is not stored. The call returns null and sends
        // TicketNotFoundException to the handler.
        assertNull(APIProvider.getTicketWithId(second + 1000, missing));
        assertTrue(missing.await().last().getException() instanceof TicketNotFoundException);
    }

    @Test
    public void aTicketWithoutExpirationDaysTakesNoneFromTheTicketReadBefore() throws Exception {
        long recent = sell(DAY, server.data.now());
        long old = sell(DAY, server.data.now() - 400 * DAY_MS);
        download();
        // With ExpirationDays cleared, the ticket sold 400 days ago still lists as INACTIVE after
        // the recent one. A null value does not pick up the recent ticket's expiration days.
        setColumn(old, "ExpirationDays", null);

        assertEquals(Arrays.asList(recent, old), ids(APIProvider.getStoredPurchasedTicketsWithState(TicketStateEnum.INACTIVE, null)));
    }

    @Test
    public void activationOnlineMakesTheTicketActiveWithItsExpiryAndUploadsIt() throws Exception {
        long id = sell(BIT, server.data.now());
        download();

        RecordingHandler h = new RecordingHandler();
        // This overload also takes two coordinates before the handler.
        PurchasedTicket ticket = APIProvider.activateTicketWithId(id, 41.9, 12.5, h);
        // The state message comes first, then the confirmation that the activation reached the
        // server.
        assertEquals(Arrays.asList(id + ": ACTIVE", "uploaded 1 tickets"), h.await().messages());

        long activated = ticket.getActivationTime().getTime();
        long expiry = ticket.getExpireDate().getTime();
        // A BIT ticket expires 100 minutes after activation, which is 100 × 60000 = 6,000,000 ms,
        // give or take one second.
        assertEquals(100 * 60000.0, expiry - activated, 1000);
        assertEquals(expiry, APIProvider.getTicketWithId(id).getExpireDate().getTime());
        assertEquals(TicketStateEnum.ACTIVE, APIProvider.getTicketWithId(id).getTicketState());
        // The server stores the same activation and expiry times as the SDK, compared in
        // MtsServer.date's string form.
        assertEquals(MtsServer.date(activated), server.tickets.ticket(id).getString("ActivatedDate"));
        assertEquals(MtsServer.date(expiry), server.tickets.ticket(id).getString("ExpiredDate"));
    }

    @Test
    public void activationOfAThirtyDayTimeAfterADayPeriodExpiresInThirtyOneDays() throws Exception {
        long id = sell(DAY, server.data.now());
        download();
        // This overwrites the DAY values with TimeOfValidity 30 × 1440 = 43,200 minutes and
        // PeriodOfValidity 1. The expected span is 31 × 86,400,000 = 2,678,400,000 ms, within two
        // hours.
        setColumn(id, "TimeOfValidity", 30 * 1440);
        setColumn(id, "PeriodOfValidity", 1);

        PurchasedTicket ticket = activate(id);
        // the period's end drops its seconds; a clock change may fall in the month
        assertEquals(31 * DAY_MS, ticket.getExpireDate().getTime() - ticket.getActivationTime().getTime(), 2 * 3600000);
    }

    @Test
    public void activationOfflineIsKeptAndTheNextDownloadUploadsIt() throws Exception {
        long id = sell(DAY, server.data.now());
        download();
        // Saving false for online activation lets the ticket activate with no network. The next
        // test keeps the setting from setUp and is refused.
        SdkConfig.saveOnlineActivation(AppPreferences.getInstance(context()), false);
        setOnline(false);

        RecordingHandler h = new RecordingHandler();
        assertEquals(TicketStateEnum.ACTIVE, APIProvider.activateTicketWithId(id, h).getTicketState());
        // Offline there is no upload message, and the server still has no ActivatedDate.
        assertEquals(Arrays.asList(id + ": ACTIVE"), h.await().messages());
        assertTrue(server.tickets.ticket(id).isNull("ActivatedDate"));

        setOnline(true);
        // Back online, the next download finds the ticket activated offline and uploads it after
        // storing the tickets, so the server marks it active.
        assertEquals(Arrays.asList("Purchased tickets downloaded", "Offline activated tickets found",
                "uploaded 1 tickets"), download().messages());
        assertEquals(TicketStateEnum.ACTIVE, APIProvider.getTicketWithId(id).getTicketState());
        assertTrue(server.tickets.ticket(id).getBoolean("IsActive"));
    }

    @Test
    public void activationOfflineIsRefusedWhenTheServiceWantsItOnline() throws Exception {
        long id = sell(DAY, server.data.now());
        download();
        // Online activation is still required here, so losing the network makes activation return
        // null and report OfflineActivationDisabledException.
        setOnline(false);

        RecordingHandler h = new RecordingHandler();
        assertNull(APIProvider.activateTicketWithId(id, h));
        assertTrue(h.await().last().getException() instanceof OfflineActivationDisabledException);
    }

    @Test
    public void anActiveTicketCanNotBeActivatedAgain() throws Exception {
        long id = sell(DAY, server.data.now());
        download();
        activate(id);

        RecordingHandler h = new RecordingHandler();
        // A second activation of an ACTIVE ticket is refused through the handler rather than
        // thrown.
        assertNull(APIProvider.activateTicketWithId(id, h));
        assertTrue(h.await().last().getException() instanceof TicketCanNotBeActivatedException);
        // and the database stays open to the threads the download service runs on
        assertEquals(1, ticketRowsReadByAnotherThread());
    }

    @Test
    public void deleteAllExpiredTicketsRemovesTheExpiredOne() throws Exception {
        long old = sell(DAY, server.data.now() - 400 * DAY_MS);
        long recent = sell(DAY, server.data.now());
        download();
        // Sold 400 days ago, the old ticket is EXPIRED right after download.
        assertEquals(TicketStateEnum.EXPIRED, APIProvider.getTicketWithId(old).getTicketState());

        RecordingHandler h = new RecordingHandler();
        // The returned count and the message both give one removed ticket, and only the recent one
        // stays stored.
        assertEquals(1, APIProvider.deleteAllExpiredTickets(h));
        assertEquals("1 tickets removed", h.await().last().getMessage());
        assertEquals(Arrays.asList(recent), ids(APIProvider.getStoredPurchasedTickets()));
    }

    @Test
    public void aRefusedDeleteOfExpiredTicketsLeavesNoTransactionOpen() throws Exception {
        RecordingHandler h = new RecordingHandler();
        // With nothing stored, the delete returns 0 and reports NoStoredTicketsException. The read
        // below checks that this refusal left the database usable from other threads.
        assertEquals(0, APIProvider.deleteAllExpiredTickets(h));
        assertTrue(h.await().last().getException() instanceof NoStoredTicketsException);

        sell(DAY, server.data.now());
        download();
        // the downloaded ticket is committed: another thread's connection reads it
        assertEquals(1, ticketRowsReadByAnotherThread());
    }

    @Test
    public void updateTicketStatesStoresTheStateTimeGaveATicket() throws Exception {
        long id = sell(BIT, server.data.now());
        download();
        activate(id);
        // Two hours is 120 minutes, past the BIT ticket's 100 minutes of validity. update and
        // updateCorrectionFactor then bring the new server time into the SDK before the states are
        // recomputed.
        server.data.clockOffsetSeconds = 2 * 3600;
        RecordingHandler update = new RecordingHandler();
        APIProvider.update(update);
        update.await();
        RecordingHandler correction = new RecordingHandler();
        APIProvider.updateCorrectionFactor(correction);
        correction.await();

        RecordingHandler h = new RecordingHandler();
        APIProvider.updateTicketStates(h);
        assertEquals("Ticket states updated", h.await().last().getMessage());
        // The raw row is read instead of going through APIProvider, to check the state id actually
        // written. It is the first row because only one ticket is stored.
        Cursor row = TicketDatabase.getInstance(context()).queryAllRows("Purchased_Tickets");
        row.moveToFirst();
        assertEquals(TicketStateEnum.EXPIRED.getStateId(), row.getInt(row.getColumnIndex("Purchased_Tickets_TicketState")));
        row.close();
    }

    @Test
    public void signedTicketDataVerifiesWithTheServersPublicKey() throws Exception {
        long id = sell(DAY, server.data.now());
        download();
        long activated = activate(id).getActivationTime().getTime();

        RecordingHandler h = new RecordingHandler();
        // The signed data is a Base64 payload that verifiedFields checks with the server's public
        // key and splits by field id. Fields 0, 4, 201, 202 and 254 must hold the ticket id, the
        // type, 3600, the activation time in seconds and the server's RSA key id.
        Map<Integer, Long> fields = verifiedFields(APIProvider.getTicketWithId(id).getSignedTicketData(h));
        assertEquals("Ticket signed", h.await().last().getMessage());
        assertEquals(id, (long) fields.get(0));
        assertEquals(DAY, (long) fields.get(4));
        assertEquals(3600, (long) fields.get(201));
        assertEquals(activated / 1000, (long) fields.get(202));
        assertEquals(server.data.rsaKeyId, (long) fields.get(254));
    }

    @Test
    public void aTicketThatCanNotBeSignedIsReportedSo() throws Exception {
        long id = sell(DAY, server.data.now());
        download();
        activate(id);
        ContentValues key = new ContentValues();
        // The null selection matches every PrivateKey row, so each stored key gets this value.
        // Signing then fails with an IOException and returns null.
        key.put("PrivateKey_ClientPrivateKey", "bm90IGEga2V5");
        TicketDatabase.getInstance(context()).update("PrivateKey", key, null, null);

        RecordingHandler h = new RecordingHandler();
        assertNull(APIProvider.getTicketWithId(id).getSignedTicketData(h));
        assertTrue(h.await().last().getException() instanceof IOException);
    }

    @Test
    public void theHceServiceReadsTheSignedDataOfTheActiveTicketInRecords() throws Exception {
        long id = sell(DAY, server.data.now());
        download();
        activate(id);
        // Clearing the handler singleton makes the service created next build a new one instead of
        // reusing one from an earlier test.
        testsupport.AppTestSupport.setStatic(internal.HceApduHandler.class, "instance", null);
        HceWorker worker = Robolectric.buildService(HceWorker.class).create().get();

        byte[] aid = Hex.decode(context().getString(net.velberio.mobilityventis.R.string.hce_aid));
        // An ISO 7816-4 SELECT by name: class 0, instruction A4, P1 04, P2 0, then the AID length
        // and the AID bytes. 9000 is the success status.
        byte[] select = new byte[5 + aid.length];
        select[1] = (byte) 0xA4;
        select[2] = 0x04;
        select[4] = (byte) aid.length;
        System.arraycopy(aid, 0, select, 5, aid.length);
        assertEquals("9000", Hex.toHexString(worker.processCommandApdu(select, null)));
        StringBuilder payload = new StringBuilder();
        byte[] record;
        // READ RECORD commands (instruction B2) for records 1, 2, … with P2 04. Each answer is
        // record data followed by 9000, and the data parts joined form the payload. The loop stops
        // at the first answer of only two bytes.
        for (int n = 1; (record = worker.processCommandApdu(new byte[] {0, (byte) 0xB2, (byte) n, 0x04, 0}, null)).length > 2; n++) {
            assertEquals("9000", Hex.toHexString(Arrays.copyOfRange(record, record.length - 2, record.length)));
            payload.append(new String(record, 0, record.length - 2, "US-ASCII"));
        }
        // The answer that ended the loop is 6A83, the status ISO 7816-4 gives for a record that is
        // not found.
        assertEquals("6a83", Hex.toHexString(record));
        assertEquals(id, (long) verifiedFields(payload.toString()).get(0));
    }

    @Test
    public void signedDataForASingleRideStampsTheRideAndUploadsIt() throws Exception {
        long id = sell(BIT, server.data.now());
        download();
        activate(id);

        RecordingHandler h = new RecordingHandler();
        Map<Integer, Long> fields = verifiedFields(APIProvider.getTicketWithId(id).getSignedTicketDataForSingleRide(h));
        // Waits until the server's record has a SingleRideActivationDate, so the upload has
        // arrived before it is compared.
        h.await(r -> !server.tickets.ticket(id).isNull("SingleRideActivationDate"));
        long ride = APIProvider.getTicketWithId(id).getSingleRideActivationDate().getTime();
        // Field 203 holds the ride stamp in seconds, and it matches the ride time the SDK stored.
        assertEquals(ride / 1000, (long) fields.get(203));
        assertEquals(MtsServer.date(ride), server.tickets.ticket(id).getString("SingleRideActivationDate"));
    }

    @Test
    public void anInactiveTicketIsNotSigned() throws Exception {
        long id = sell(DAY, server.data.now());
        download();

        RecordingHandler h = new RecordingHandler();
        // Only an active ticket is signed. An inactive one gets null and
        // TicketCanNotBeSignedException.
        assertNull(APIProvider.getTicketWithId(id).getSignedTicketData(h));
        assertTrue(h.await().last().getException() instanceof TicketCanNotBeSignedException);
    }

    @Test
    public void anExpiredTicketThatWasNeverActivatedIsNotSigned() throws Exception {
        long id = sell(DAY, server.data.now() - 400 * DAY_MS);
        download();

        RecordingHandler h = new RecordingHandler();
        assertNull(APIProvider.getTicketWithId(id).getSignedTicketData(h));
        // Sold 400 days ago and never activated, the ticket is expired, and signing is refused as
        // for an inactive one.
        assertTrue(h.await().last().getException() instanceof TicketCanNotBeSignedException);
    }

    @Test
    public void aTicketWithoutAMetroRideIsNotSignedForOne() throws Exception {
        long id = sell(DAY, server.data.now());
        download();
        activate(id);

        RecordingHandler h = new RecordingHandler();
        assertNull(APIProvider.getTicketWithId(id).getSignedTicketDataForSingleRide(h));
        // A DAY ticket is not a single metro ride, so signing for a ride returns null and reports
        // "not for metro".
        assertEquals("not for metro", h.await().last().getMessage());
    }

    @Test
    public void theFlashPassOfTodayHasItsColourAndShapeNames() throws Exception {
        // The day's codes start at 1: codes[0] picks the colour and codes[1] the shape. For
        // example, codes {2, 3} give "rectangle orange".
        int[] codes = server.data.animationCodes(server.data.now());
        String[] colours = {"yellow", "orange", "magenta", "purple", "blue", "green"};
        String[] shapes = {"zig zag", "triangle", "rectangle", "circle"};

        RecordingHandler h = new RecordingHandler();
        APIProvider.getFlashPassForToday(h);
        assertEquals(shapes[codes[1] - 1] + " " + colours[codes[0] - 1], h.await().last().getMessage());
    }

    @Test
    public void thePurchaseUrlCarriesTheUserSessionTimeLanguageAndHash() throws Exception {
        RecordingHandler h = new RecordingHandler();
        Uri url = Uri.parse(APIProvider.getPurchaseURL(h, APIProvider.Language.ITA));
        // The handler's message is the same URL string the call returns.
        assertEquals(url.toString(), h.await().last().getMessage());

        // Without its query, the URL is the purchase page on the local test server.
        assertEquals("https://localhost:18443/purchase", url.buildUpon().clearQuery().build().toString());
        assertEquals(Long.toString(userId), url.getQueryParameter("UserID"));
        // SessionID must be 36 characters long, and Timestamp is in milliseconds within a minute
        // of the server's clock.
        assertEquals(36, url.getQueryParameter("SessionID").length());
        assertTrue(Math.abs(Long.parseLong(url.getQueryParameter("Timestamp")) - server.data.now()) < 60000);
        assertEquals("ITA", url.getQueryParameter("Lang"));
        // Hash is StringCodec.hash over UserID, SessionID, Timestamp and the language, joined in
        // that order and followed by the connection key from resources. The parts are read back
        // from the URL, so the check covers the exact values it carries.
        assertEquals(StringCodec.hash(url.getQueryParameter("UserID") + url.getQueryParameter("SessionID")
                + url.getQueryParameter("Timestamp") + "ITA" + context().getString(R.string.web_logic_connection_key)),
                url.getQueryParameter("Hash"));
    }

    @Test
    public void theTicketTokenOfAPurchaseArrivesWithItsOrderedTicket() throws Exception {
        // The SessionID of a purchase URL ties the sale to this session when it is passed to sell
        // in place of null.
        String session = Uri.parse(APIProvider.getPurchaseURL(APIProvider.Language.ENG)).getQueryParameter("SessionID");
        long id = server.tickets.sell(userId, DAY, server.data.now(), session);

        RecordingHandler h = new RecordingHandler();
        APIProvider.getTicketToken(h);
        APIProvider.updateCorrectionFactor(null); // started before the token arrives
        // The token handler still gets the token, the price and the ordered ticket, even though
        // the correction request started while it waited.
        APIResponse response = h.await().last();
        assertEquals(server.tickets.ticket(id).getString("TicketToken"), response.getBundle().getString("ticketToken"));
        // 700 is a hundred times the 7.0 price a downloaded DAY ticket shows.
        assertEquals(700, response.getBundle().getInt("purchasedTicketPrice"));
        OrderedTicket ordered = (OrderedTicket) response.getBundle().getSerializable("orderedTicket");
        assertEquals("DAY", ordered.getTicketTypeName());
        assertEquals("Urban", ordered.getCategoryName());
        assertEquals(1440, ordered.getTimeOfValidity());
    }

    /**
     * The fields of a QR payload (id byte, length byte, value) as unsigned numbers, once the
     * signature, field 255 at the end, verified over the bytes before it.
     */
    private Map<Integer, Long> verifiedFields(String payload) throws Exception {
        byte[] bytes = Base64.decode(payload, Base64.NO_WRAP);
        Map<Integer, Long> fields = new HashMap<>();
        int at = 0;
        // Fields are read until an id byte of 255. Each field is an id byte, a length byte and
        // that many value bytes, read unsigned and big-endian into a long. For example, bytes 04
        // 02 01 2C give field 4 = 0x012C = 300.
        while (bytes[at] != (byte) 255) {
            long value = 0;
            for (int i = 0; i < (bytes[at + 1] & 0xff); i++) {
                value = value << 8 | (bytes[at + 2 + i] & 0xff);
            }
            fields.put(bytes[at] & 0xff, value);
            // Skips the id byte, the length byte and the value.
            at += 2 + (bytes[at + 1] & 0xff);
        }
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(server.data.clientKeys.getPublic());
        // The signature covers every byte before field 255. Its value starts two bytes later, past
        // that id and its length byte, and runs to the end of the payload.
        signature.update(bytes, 0, at);
        assertTrue(signature.verify(Arrays.copyOfRange(bytes, at + 2, bytes.length)));
        return fields;
    }

    /** Activates online and waits for the upload. */
    private static PurchasedTicket activate(long id) throws Exception {
        RecordingHandler h = new RecordingHandler();
        PurchasedTicket ticket = APIProvider.activateTicketWithId(id, h);
        h.await();
        return ticket;
    }

    private static List<Long> ids(List<PurchasedTicket> tickets) {
        // Keeps list order, so tests can check the order of tickets as well as which ones are
        // there.
        return tickets.stream().map(PurchasedTicket::getTicketId).collect(Collectors.toList());
    }
}
