/*
 * Checks under Robolectric that PeriodicAlarmReceiver, when its alarm fires, schedules the same
 * broadcast again one period after the current elapsed time. The test sets the first alarm itself,
 * with the period and request code as extras. It then fires that alarm through the shadow
 * AlarmManager and runs the main looper so the broadcast is delivered. Finally it inspects the
 * next scheduled alarm.
 */
package internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class PeriodicAlarmReceiverTest {

    @Test
    public void theFiredAlarmSetsItselfAgainOnePeriodLater() {
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(manager);
        // the alarm as MainActivity.isFirstRunAfterReboot sets it
        Intent intent = new Intent(app, PeriodicAlarmReceiver.class).putExtra("period", 7200000L).putExtra("requestCode", 32776);
        // The first trigger is 10 s ahead; it is fired by hand, so only the alarm it schedules
        // next is checked.
        manager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 10000,
                PendingIntent.getBroadcast(app, 32776, intent, 0));

        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        // Without idling the main looper, the fired broadcast is not delivered and no new alarm is
        // set.
        shadowOf(Looper.getMainLooper()).idle();

        ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // The new trigger must equal the elapsed time at this point plus the period, 7200000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 7200000L, next.triggerAtTime);
        // The same request code and period extras are carried over, so the new alarm repeats the
        // cycle.
        assertEquals(32776, shadowOf(next.operation).getRequestCode());
        assertEquals(7200000L, shadowOf(next.operation).getSavedIntent().getLongExtra("period", 0));
    }
}
