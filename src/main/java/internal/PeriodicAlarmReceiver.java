package internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Fired by the alarm that MainActivity.isFirstRunAfterReboot sets once per boot: it sets the same
 * alarm again, one period later, so that its PendingIntent stays in the system until the next
 * reboot.
 */
public class PeriodicAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        long period = intent.getLongExtra("period", 0);
        int requestCode = intent.getIntExtra("requestCode", 0);

        Intent next = new Intent(context, PeriodicAlarmReceiver.class);
        next.putExtra("period", period);
        next.putExtra("requestCode", requestCode);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, next, 0);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + period, pendingIntent);
    }
}
