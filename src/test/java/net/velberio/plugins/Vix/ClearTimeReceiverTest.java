/*
 * Checks that a boot-completed broadcast clears the stored network time, so TimeSyncUtils asks for
 * a new sync. The time is stored first, then the broadcast is sent to the app and the main looper
 * is run so its receivers handle it before the check.
 */
package net.velberio.plugins.Vix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClearTimeReceiverTest {

    @Test
    public void bootClearsTheStoredTime() {
        Context app = RuntimeEnvironment.getApplication();
        TimeSyncUtils timeSync = new TimeSyncUtils(app);
        timeSync.storeTimeData(1000, 1000, 1000, 0);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(timeSync.shouldSynchronizeTime());
    }
}
