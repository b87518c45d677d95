/*
 * Tests reading the server's time, updating the correction factor, parsing JSON dates, the error
 * callbacks of the GET download service and several settings queries. setUp moves the server clock
 * 300 seconds ahead through clockOffsetSeconds before a full initAndUpdate, so the SDK starts
 * against a shifted clock. tearDown sets the offset back to 0 so other tests see the server's
 * normal time. server.data.now() gives the server's own time in milliseconds, and the time
 * assertions compare against it.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.SdkTestSupport.RESELLER_ID;
import static testsupport.SdkTestSupport.RESELLER_KEY;
import static testsupport.SdkTestSupport.context;

import core.EndpointUrls;
import core.communication.DownloadService;
import core.util.JsonDateConverter;

import java.util.Arrays;

import modules.serverTimeCorrectionModule.ServerTime;
import modules.serverTimeCorrectionModule.ServerTimeCorrectionData.ServTimeParser;
import modules.ticketManagerModule.TicketData.PurchasedTicket;

import mts.MtsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.SdkTestSupport;
import testsupport.SdkTestSupport.RecordingCallback;
import testsupport.SdkTestSupport.RecordingHandler;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeAndSettingsTest {

    private MtsServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.server();
        SdkTestSupport.resetSdk();
        server.data.clockOffsetSeconds = 300;
        RecordingHandler h = new RecordingHandler();
        APIProvider.initAndUpdate(context(), RESELLER_ID, RESELLER_KEY, h);
        h.await();
    }

    @After
    public void tearDown() {
        server.data.clockOffsetSeconds = 0;
    }

    @Test
    public void getServerTimeReturnsTheServersTimeInTheBundle() throws Exception {
        RecordingHandler h = new RecordingHandler();
        APIProvider.getServerTime(h);
        long serverTime = h.await().last().getBundle().getLong("serverTime");
        // The bundle's "serverTime" is in milliseconds, and the 5 second window allows for the
        // request's round trip.
        assertTrue(Math.abs(serverTime - server.data.now()) < 5000);
    }

    @Test
    public void aDateWithANegativeOffsetIsReadLikeOneWithAPositiveOffset() {
        // The "-0200" offset is ignored just as a positive one would be, so the result is the
        // millisecond count before it, unchanged.
        assertEquals(Long.valueOf(1400000000000L), JsonDateConverter.parseDate("/Date(1400000000000-0200)/"));
    }

    @Test
    public void aGetRefusedByTheServerOrAnsweredWithA404CallsBackOnce() throws Exception {
        RecordingCallback refused = new RecordingCallback();
        // Fetching the login URL with the server-time parser is refused by the server, and the
        // callback sees "start" and then only "error 3".
        new DownloadService().start(context(), EndpointUrls.getLoginUrl(context()), ServTimeParser.class, refused);
        assertEquals(Arrays.asList("start", "error 3"), refused.await());
        RecordingCallback missing = new RecordingCallback();
        // A path the server does not know gets one ConnectionStatusException after "start", with
        // no second callback.
        new DownloadService().start(context(), EndpointUrls.getSystemTimeUrl(context()) + "x", ServTimeParser.class, missing);
        assertEquals(Arrays.asList("start", "ConnectionStatusException"), missing.await());
    }

    @Test
    public void aServerTimeAnsweredAfterACorrectionStartedStillReachesItsCaller() throws Exception {
        RecordingHandler time = new RecordingHandler();
        // getServerTime is still pending when updateCorrectionFactor starts. The time handler must
        // still receive its own bundle with "serverTime" rather than lose the answer to the later
        // request.
        APIProvider.getServerTime(time);
        RecordingHandler correction = new RecordingHandler();
        APIProvider.updateCorrectionFactor(correction);
        correction.await();
        assertTrue(time.await().last().getBundle().containsKey("serverTime"));
    }

    @Test
    public void updateCorrectionFactorStoresTheDifference() throws Exception {
        // This raises the offset from setUp's 300 to 600. The check also accepts 599, one second
        // less, since the measured difference in whole seconds can fall just short of the offset.
        server.data.clockOffsetSeconds = 600;
        RecordingHandler h = new RecordingHandler();
        APIProvider.updateCorrectionFactor(h);
        String message = h.await().last().getMessage();
        assertTrue(message, message.equals("Correction time updated: 600") || message.equals("Correction time updated: 599"));
        // Once the correction is stored, ServerTime.getServerTime(0) follows the server clock to
        // within 2 seconds.
        assertTrue(Math.abs(ServerTime.getServerTime(0) - server.data.now()) < 2000);
    }

    @Test
    public void settingsQueriesAnswerFromTheConfigurationAndResources() throws Exception {
        // These queries need no handler and answer from the stored configuration and resources.
        // State id 2 maps to EXPIRED.
        assertEquals(3600, APIProvider.getTicketInstanceValidityTimeInSeconds());
        assertEquals(PurchasedTicket.TicketStateEnum.EXPIRED, APIProvider.getTicketStateByID(2));
        assertEquals("2.4.0", APIProvider.getLibraryVersion(context()));
        assertEquals(RESELLER_ID, APIProvider.getResellerID());
        assertEquals(RESELLER_KEY, APIProvider.getResellerKey());
    }
}
