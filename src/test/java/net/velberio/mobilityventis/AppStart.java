package net.velberio.mobilityventis;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestSupport;
import testsupport.SntpStandIn;

/**
 * Starts the app: MainActivity under Robolectric, its host here, with the SNTP stand-in on the
 * loopback for its time sync. Not part of the test suite; the README's start command runs it and
 * it prints how far the start got.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        try (SntpStandIn ntp = new SntpStandIn()) {
            AppTestSupport.sntpOnLoopback(ntp.port());
            try {
                Robolectric.buildActivity(MainActivity.class).create();
                System.out.println("MainActivity started");
            } catch (RuntimeException e) {
                System.out.println("MainActivity.onCreate stopped at: " + e);
            }
            long end = System.currentTimeMillis() + 5000;
            while (ntp.requests == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            System.out.println("periodic alarms set: " + shadowOf(alarms).getScheduledAlarms().size());
            System.out.println("forced time sync, SNTP requests answered: " + ntp.requests);
        }
    }
}
