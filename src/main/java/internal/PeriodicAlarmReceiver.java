package internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PeriodicAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) { throw new UnsupportedOperationException("PENDING"); }
}
