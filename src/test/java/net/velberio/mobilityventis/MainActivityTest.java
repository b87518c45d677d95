/*
 * Tests MainActivity.onCreate under Robolectric up to the point where it throws on a hidden-class
 * lookup, which every create in these tests must reach. The first test points SNTP at a loopback
 * socket that never answers. It checks that two starts leave one periodic alarm and clear the
 * stored time, so that a sync is requested and sent. The second test answers the phone-state
 * permission request with a denial. It checks the dialog's texts and theme accent, and what each
 * button starts before the activity finishes.
 */
package net.velberio.mobilityventis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;

import net.velberio.plugins.Vix.TimeSyncUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void onCreateSetsTheAlarmOnceAndForcesTimeSyncBeforeTheHiddenLookup() throws Exception {
        // an SNTP server that takes the request and never answers, so nothing is stored again
        try (DatagramSocket ntp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Routes the app's SNTP requests to this socket's port on the loopback.
            AppTestSupport.sntpOnLoopback(ntp.getLocalPort());
            TimeSyncUtils timeSync = new TimeSyncUtils(app);
            // A time is stored first so that its clearing can be seen afterwards.
            timeSync.storeTimeData(1000, 1000, 1000, 0);

            createUntilTheHiddenLookup();
            // Keeps the first alarm's trigger for comparison after the second start.
            long trigger = alarms().get(0).triggerAtTime;
            // Lets a minute of main-looper time pass between the two starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            createUntilTheHiddenLookup();

            // the second start found the alarm and did not set it again
            assertEquals(1, alarms().size());
            // An unchanged trigger shows that the existing alarm was kept, not replaced.
            assertEquals(trigger, alarms().get(0).triggerAtTime);
            // stored time cleared, network time asked for
            assertTrue(timeSync.shouldSynchronizeTime());
            // Waits up to 5 s. If the forced sync sent no request, receive throws
            // SocketTimeoutException and the test fails.
            ntp.setSoTimeout(5000);
            // 48 bytes is the size of an SNTP packet.
            ntp.receive(new DatagramPacket(new byte[48], 48));
        }
    }

    @Test
    public void deniedDialogOpensSettingsOrExits() {
        AppTestSupport.sntpOnLoopback(9); // nothing answers there
        // Each button gets a new activity, because clicking either one finishes it.
        for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
            MainActivity activity = createUntilTheHiddenLookup();
            // Delivers a denial of READ_PHONE_STATE with request code 666 straight to the
            // activity.
            activity.onRequestPermissionsResult(666, new String[] { Manifest.permission.READ_PHONE_STATE },
                    new int[] { PackageManager.PERMISSION_DENIED });

            // Takes the latest dialog shown, which is the one opened by the denial.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(app.getString(R.string.title_required_permission), shadowOf(dialog).getTitle().toString());
            assertEquals(app.getString(R.string.message_open_app_settings), shadowOf(dialog).getMessage().toString());
            assertEquals(app.getString(R.string.open_app_settings), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals(app.getString(R.string.exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            // the accent colour of MyAlertDialogTheme
            TypedValue accent = new TypedValue();
            // Passing true resolves references, so accent.data holds the colour value itself.
            dialog.getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
            assertEquals(0xFF1E63D6, accent.data);

            dialog.getButton(button).performClick();
            // Runs the work posted by the click before checking what was started.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (button == DialogInterface.BUTTON_POSITIVE) {
                // The positive button opens this app's details page in system settings; the
                // package name is the scheme-specific part of the package: URI.
                assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
                assertEquals(app.getPackageName(), started.getData().getSchemeSpecificPart());
            } else {
                // The negative button starts no activity.
                assertNull(started);
            }
            // With either button, the activity finishes.
            assertTrue(activity.isFinishing());
        }
    }

    /**
     * Returns the activity even though onCreate threw, so tests can keep using it. The test fails
     * if onCreate completes or throws a message without "hidden"; other exception types propagate.
     */
    private MainActivity createUntilTheHiddenLookup() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        try {
            controller.create();
            fail("onCreate went past the hidden class lookup");
        } catch (UnsupportedOperationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("hidden"));
        }
        return controller.get();
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }
}
