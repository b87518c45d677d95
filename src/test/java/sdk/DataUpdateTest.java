package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testsupport.SdkTestSupport.RESELLER_ID;
import static testsupport.SdkTestSupport.RESELLER_KEY;
import static testsupport.SdkTestSupport.context;

import java.util.Arrays;

import mts.MtsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.SdkTestSupport;
import testsupport.SdkTestSupport.RecordingHandler;

@RunWith(RobolectricTestRunner.class)
public class DataUpdateTest {

    private MtsServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.server();
        SdkTestSupport.resetSdk();
    }

    @Test
    public void initAndUpdateStoresTheDataThenUpdateFindsItUpToDateAndInitSucceeds() throws Exception {
        RecordingHandler first = new RecordingHandler();
        APIProvider.initAndUpdate(context(), RESELLER_ID, RESELLER_KEY, first);
        first.await();
        assertEquals(Arrays.asList("SDK initialized, preparing data", "Version data received", "Updating keys",
                "Updating FlashPass animations", "Updating topology", "SDK data updated"), first.messages());

        RecordingHandler second = new RecordingHandler();
        APIProvider.update(second);
        second.await();
        assertEquals(Arrays.asList("SDK initialized, preparing data", "Version data received", "Keys are up to date",
                "FlashPass animations are up to date", "Topology is up to date", "SDK data updated"), second.messages());

        APIProvider.close();
        RecordingHandler init = new RecordingHandler();
        assertNotNull(APIProvider.init(context(), RESELLER_ID, RESELLER_KEY, init));
        assertEquals(APIResponse.Status.ok, init.await().last().getStatus());
        assertTrue(APIProvider.doesInstanceExist());

        RecordingHandler closed = new RecordingHandler();
        APIProvider.close(context(), closed);
        assertEquals("SDK closed", closed.await().last().getMessage());
        assertFalse(APIProvider.doesInstanceExist());
    }

    @Test
    public void aRequestSignedWithAnotherKeyIsRefusedWithTheServersCode() throws Exception {
        RecordingHandler h = new RecordingHandler();
        APIProvider.initAndUpdate(context(), RESELLER_ID, "another-key", h);
        APIResponse refusal = h.await().last();
        assertEquals(APIResponse.Status.error, refusal.getStatus());
        assertEquals(MtsServer.INVALID_SIGNATURE, refusal.getErrorCode());
    }

    @Test
    public void anAnswerSignedWithAnotherKeyIsRefusedBySdk() throws Exception {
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
    public void withoutInitTheDelegateGetsSdkNotInitialized() throws Exception {
        RecordingHandler h = new RecordingHandler();
        APIProvider.getServerTime(h);
        assertTrue(h.await().last().getException() instanceof exceptions.SDKNotInitializedException);
    }
}
