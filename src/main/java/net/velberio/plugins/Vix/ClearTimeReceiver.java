/*
 * Broadcast receiver that, for any intent it receives, builds a TimeSyncUtils from the receiving
 * context and calls clearTimeData; the intent's action and extras are never inspected.
 */
package net.velberio.plugins.Vix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Clean all the Time data received when device reboot.
 */
public class ClearTimeReceiver extends BroadcastReceiver {

    private static final String TAG = "ClearTimeReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG, "TIME RESET ON BOOT");

        TimeSyncUtils timeSyncUtils = new TimeSyncUtils(context);
        timeSyncUtils.clearTimeData();
    }
}
