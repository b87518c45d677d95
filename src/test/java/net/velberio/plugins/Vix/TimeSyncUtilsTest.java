package net.velberio.plugins.Vix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestSupport;
import testsupport.SntpStandIn;

@RunWith(RobolectricTestRunner.class)
public class TimeSyncUtilsTest {

    private final TimeSyncUtils timeSync = new TimeSyncUtils(RuntimeEnvironment.getApplication());

    @Test
    public void storesTheNetworkTimeAndReadsItBack() throws Exception {
        try (SntpStandIn ntp = new SntpStandIn()) {
            AppTestSupport.sntpOnLoopback(ntp.port());
            // the device's clock is an hour behind the network time
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis() - 3_600_000L);

            long before = System.currentTimeMillis();
            long ntpTime = timeSync.getAndStoreCurrentNptTime();

            // The range is the host's wall clock read before and after the call, with 50 ms of
            // slack. A result taken from the device clock, an hour behind, would fall outside it.
            assertTrue(ntpTime >= before - 50 && ntpTime <= System.currentTimeMillis() + 50);
            assertEquals(ntpTime, timeSync.getRealSyncTime());
        }
    }
}
