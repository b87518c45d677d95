package net.velberio.plugins.Vix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import core.EndpointUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import testsupport.AppTestSupport;
import testsupport.SntpStandIn;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {

    @Test
    public void aConnectedNetworkSyncsTheTimeAndAsksTheServerTime() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppTestSupport.resetSdk(app);
        // the device clock, which Robolectric starts at 0
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // the receiver's AsyncTasks run where they are started
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (SntpStandIn ntp = new SntpStandIn()) {
            AppTestSupport.sntpOnLoopback(ntp.port());

            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
            // Delivers the broadcast; with the inline executor, the receiver's tasks also finish
            // within this call.
            shadowOf(Looper.getMainLooper()).idle();

            // Exactly one SNTP request was answered, and afterwards the stored time no longer
            // needs syncing.
            assertEquals(1, ntp.requests);
            assertFalse(new TimeSyncUtils(app).shouldSynchronizeTime());
            // updateCorrectionFactor asked the server for its time
            Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // The server-time request appears as a started service whose url extra is the
            // system-time endpoint.
            assertEquals(EndpointUrls.getSystemTimeUrl(app), request.getStringExtra("url"));
        }
    }
}
