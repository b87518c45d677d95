/*
 * Runs the SDK's data update and initialisation against the MtsServer from SdkTestSupport. It
 * checks the progress messages each update step reports, what the parsers store, how signature
 * mismatches and unreadable or missing answers reach the caller, and what a call before init
 * returns. setUp resets the SDK before every test, so no instance is left from the last one. Tests
 * that need stored data run a full initAndUpdate through updated() first. Each RecordingHandler
 * collects the responses sent to it, and tests call await() before reading them.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testsupport.SdkTestSupport.RESELLER_ID;
import static testsupport.SdkTestSupport.RESELLER_KEY;
import static testsupport.SdkTestSupport.context;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import core.EndpointUrls;
import core.TicketDatabase;
import core.communication.DownloadUtils;

import java.util.Arrays;

import modules.dataUpdateModule.PrivateKeysData.PrivateKeyParser;
import modules.topologyManagerModule.topologyData.TopologyParser;

import mts.MtsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.SdkTestSupport;
import testsupport.SdkTestSupport.RecordingCallback;
import testsupport.SdkTestSupport.RecordingHandler;

@RunWith(RobolectricTestRunner.class)
public class DataUpdateTest {

    private MtsServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.server();
        // Without this reset, an instance and data from an earlier test would change the message
        // sequences asserted below.
        SdkTestSupport.resetSdk();
    }

    @Test
    public void initAndUpdateStoresTheDataThenUpdateFindsItUpToDateAndInitSucceeds() throws Exception {
        RecordingHandler first = new RecordingHandler();
        APIProvider.initAndUpdate(context(), RESELLER_ID, RESELLER_KEY, first);
        first.await();
        // With nothing stored yet, keys, FlashPass animations and topology are each reported as
        // being updated.
        assertEquals(Arrays.asList("SDK initialized, preparing data", "Version data received", "Updating keys",
                "Updating FlashPass animations", "Updating topology", "SDK data updated"), first.messages());

        RecordingHandler second = new RecordingHandler();
        APIProvider.update(second);
        second.await();
        // A second update over the same server reports every part as up to date, which shows the
        // first run stored data matching what the server answers.
        assertEquals(Arrays.asList("SDK initialized, preparing data", "Version data received", "Keys are up to date",
                "FlashPass animations are up to date", "Topology is up to date", "SDK data updated"), second.messages());

        // Closing ends the instance, so init below has to create a new one over the data already
        // stored and report ok as its last response.
        APIProvider.close();
        RecordingHandler init = new RecordingHandler();
        assertNotNull(APIProvider.init(context(), RESELLER_ID, RESELLER_KEY, init));
        assertEquals(APIResponse.Status.ok, init.await().last().getStatus());
        assertTrue(APIProvider.doesInstanceExist());

        RecordingHandler closed = new RecordingHandler();
        // The overload taking a handler reports "SDK closed" and leaves doesInstanceExist false.
        APIProvider.close(context(), closed);
        assertEquals("SDK closed", closed.await().last().getMessage());
        assertFalse(APIProvider.doesInstanceExist());
    }

    /**
     * Runs and waits for a full update, then returns the database singleton it filled, so a test
     * can parse extra answers on top of the stored keys and topology.
     */
    private static TicketDatabase updated() throws Exception {
        RecordingHandler h = new RecordingHandler();
        APIProvider.initAndUpdate(context(), RESELLER_ID, RESELLER_KEY, h);
        h.await();
        return TicketDatabase.getInstance(context());
    }

    @Test
    public void aKeyAnswerWithoutKeyIdKeepsTheStoredKey() throws Exception {
        TicketDatabase db = updated();
        // An answer with a key but no key id makes the parser return 2, and the key stored by the
        // update stays the only PrivateKey row rather than being replaced or joined by a second.
        assertEquals(2, new PrivateKeyParser().parse(context(), new JSONObject().put("ClientPrivateKey", "k"), new Bundle()));
        assertEquals(1, db.queryAllRows("PrivateKey").getCount());
    }

    @Test
    public void aTicketTypeKeepsEachOfItsCategoriesAndItsExactPrice() throws Exception {
        TicketDatabase db = updated();
        // One ticket type with a single price of 1.5 and two categories. The topology around it
        // has its other arrays present but empty, which the parser accepts by returning 0.
        JSONObject ticket = new JSONObject().put("Id", 7).put("Name", "X").put("Code", "X").put("Currency", "EUR")
                .put("Description", "X").put("StartDateTime", MtsServer.date(0)).put("EndDateTime", MtsServer.date(0))
                .put("Prices", new JSONArray().put(new JSONObject().put("ConcessionId", 1).put("Value", 1.5)))
                .put("TicketCategories", new JSONArray().put(new JSONObject().put("CategoryId", 1))
                        .put(new JSONObject().put("CategoryId", 2)));
        JSONObject topology = new JSONObject().put("TicketTypes", new JSONArray().put(ticket)).put("Categories",
                new JSONArray()).put("Zones", new JSONArray()).put("Routes", new JSONArray()).put("Concessions", new JSONArray());
        assertEquals(0, new TopologyParser().parse(context(), topology, new Bundle()));
        // Two TicketsCategories rows show each category of the ticket is kept. The price column
        // reads back as the string "1.5", so the stored value equals the one sent.
        assertEquals(2, db.queryAllRows("TicketsCategories").getCount());
        Cursor price = db.queryAllRows("Ticket_Concession_Price");
        price.moveToFirst();
        assertEquals("1.5", price.getString(price.getColumnIndex("Ticket_Concession_Price_Value")));
        price.close();
    }

    @Test
    public void aRequestSignedWithAnotherKeyIsRefusedWithTheServersCode() throws Exception {
        RecordingHandler h = new RecordingHandler();
        // A request signed with a key the server does not hold is refused there, and the SDK
        // passes the server's INVALID_SIGNATURE through as the error code.
        APIProvider.initAndUpdate(context(), RESELLER_ID, "another-key", h);
        APIResponse refusal = h.await().last();
        assertEquals(APIResponse.Status.error, refusal.getStatus());
        assertEquals(MtsServer.INVALID_SIGNATURE, refusal.getErrorCode());
    }

    @Test
    public void anAnswerSignedWithAnotherKeyIsRefusedBySdk() throws Exception {
        // Here the server signs its answers with a different key, so the SDK rejects them itself
        // with error code 997. The finally block restores the key even when an assertion fails,
        // since the field otherwise stays set on the server object.
        server.responseKey = "another-key";
        try {
            RecordingHandler h = new RecordingHandler();
            APIProvider.initAndUpdate(context(), RESELLER_ID, RESELLER_KEY, h);
            APIResponse refusal = h.await().last();
            assertEquals(APIResponse.Status.error, refusal.getStatus());
            assertEquals(997, refusal.getErrorCode());
        } finally {
            server.responseKey = RESELLER_KEY;
        }
    }

    @Test
    public void aPostAnsweredWithA404OrABodyItsParserCanNotReadCallsBackOnceWithAnException() throws Exception {
        // This parser always throws, so a ParserException can only come from an answer the SDK
        // received and tried to parse.
        DownloadUtils.Parser throwing = new DownloadUtils.Parser() {
            public int parse(Context c, JSONObject json, Bundle data) {
                throw new IllegalStateException("unreadable");
            }
        };
        APIProvider.init(context(), RESELLER_ID, RESELLER_KEY, new RecordingHandler());
        RecordingCallback missing = new RecordingCallback();
        // The configuration URL with an extra "x" is the path the test name describes as answered
        // with 404. The callback records just one ConnectionStatusException, and the parser is
        // never reached.
        DownloadUtils.post(context(), EndpointUrls.getConfigurationUrl(context()) + "x", "{}", new Bundle(), throwing, missing);
        assertEquals(Arrays.asList("ConnectionStatusException"), missing.await());
        RecordingCallback unreadable = new RecordingCallback();
        // The real configuration URL gets an answer, so the throwing parser runs and the callback
        // records exactly one ParserException.
        DownloadUtils.post(context(), EndpointUrls.getConfigurationUrl(context()), "{}", new Bundle(), throwing, unreadable);
        assertEquals(Arrays.asList("ParserException"), unreadable.await());
    }

    @Test
    public void withoutInitTheDelegateGetsSdkNotInitialized() throws Exception {
        RecordingHandler h = new RecordingHandler();
        // setUp left no instance, so getServerTime reports SDKNotInitializedException through the
        // handler instead of throwing.
        APIProvider.getServerTime(h);
        assertTrue(h.await().last().getException() instanceof exceptions.SDKNotInitializedException);
    }
}
