/*
 * Fetches network time over SNTP and stores a snapshot in the "SYNC_TIME" SharedPreferences. The
 * snapshot holds the NTP time, the local wall-clock time, the elapsed realtime and their delta.
 * getRealSyncTime later rebuilds the current time by adding the elapsed realtime since the
 * snapshot to the stored NTP time, so changes to the device clock do not affect it.
 * shouldSynchronizeTime reports whether the snapshot is incomplete, and forceSynchronization
 * clears it and fetches again.
 */
package net.velberio.plugins.Vix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;

import java.util.Date;

public class TimeSyncUtils {

    private static String TAG = "TimeSyncUtils";
    private static String SNTP_HOST = "ntp1.inrim.it";
    /**
     * The timeout is in milliseconds: 2 seconds.
     */
    private static int SNTP_TIMEOUT = 2 * 1000;
    public static String SK_SYNC_TIME = "SYNC_TIME";
    public static String SK_ELS_TIME_UPD = "ELS_TIME_UPD";
    public static String SK_NTP_TIME = "NTP_TIME";
    public static String SK_LOCAL_TIME = "LOCAL_TIME";
    /**
     * This value is written on each successful sync, but clearTimeData does not remove it.
     */
    public static String SK_LATEST_LOCAL_DELTA_ERROR = "LATEST_LOCAL_DELTA_ERROR";

    private Context mContext;

    public TimeSyncUtils(Context mContext){
        this.mContext = mContext;
    }

    /**
     * Returns 0 and stores nothing when the SNTP request fails.
     */
    public long getAndStoreCurrentNptTime(){
        SntpClient client = new SntpClient();
        long ntpTime = 0;

        if( client.requestTime(SNTP_HOST, SNTP_TIMEOUT) )
        {
            // Advances the NTP reading by the elapsed realtime since it was taken. For example,
            // NTP 1,000,000 at reference 5,000 with elapsed realtime now 5,300 gives 1,000,300.
            ntpTime = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();

            long elsUptime = SystemClock.elapsedRealtime();
            Time now = new Time();
            now.setToNow();
            long     deducedTime = now.toMillis( false );
            // A positive delta means the device wall clock is ahead of network time.
            long     deltaLocal  = deducedTime - ntpTime;
            Log.w(TAG, "Real Time: " + ntpTime + " delta: " + deltaLocal);

            storeTimeData(ntpTime, deducedTime, elsUptime, deltaLocal);
        }

        return ntpTime;
    }

    public void storeTimeData(long ntpTime, long deducedTime, long elsUptime, long deltaLocal){
        SharedPreferences sharedPref = mContext.getSharedPreferences(SK_SYNC_TIME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putLong(SK_ELS_TIME_UPD, elsUptime);
        editor.putLong(SK_NTP_TIME, ntpTime);
        editor.putLong(SK_LOCAL_TIME, deducedTime);
        editor.putLong(SK_LATEST_LOCAL_DELTA_ERROR, deltaLocal);
        // commit() writes synchronously, so the snapshot is on disk before
        // getAndStoreCurrentNptTime returns.
        editor.commit();
    }

    public void clearTimeData(){
        SharedPreferences sharedPref = mContext.getSharedPreferences(SK_SYNC_TIME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.remove(SK_ELS_TIME_UPD);
        editor.remove(SK_NTP_TIME);
        editor.remove(SK_LOCAL_TIME);
        editor.commit();
    }

    public long getRealSyncTime() {
        long realTime = 0;
        SharedPreferences sharedPref = mContext.getSharedPreferences(SK_SYNC_TIME, Context.MODE_PRIVATE);

        // A missing key reads as 0, and any 0 marks the snapshot as unusable.
        long mLastSynkElsultimoUptime = sharedPref.getLong(SK_ELS_TIME_UPD, 0);
        long mLatestSynkNtpTime = sharedPref.getLong(SK_NTP_TIME, 0);
        long mLatestSynkLocalTime = sharedPref.getLong(SK_LOCAL_TIME, 0);

        if (mLastSynkElsultimoUptime > 0 && mLatestSynkNtpTime > 0 && mLatestSynkLocalTime > 0) {
            long elsTime = SystemClock.elapsedRealtime();
            // For example, with a stored elapsed realtime of 5,000, stored NTP 1,000,000 and
            // elapsed realtime now 65,000, the result is 1,060,000. elapsedRealtime restarts at
            // boot, so a snapshot from before a reboot gives a negative deltaUptime.
            long deltaUptime = elsTime - mLastSynkElsultimoUptime;
            long synkTime = mLatestSynkNtpTime + deltaUptime;
            realTime = synkTime;

            String dateTimeRealSynkTime = android.text.format.DateFormat.format("dd/MM/yyyy HH:mm:ss", new Date(realTime)).toString();
            Log.d(TAG, "Real Time: " + realTime + " = " + dateTimeRealSynkTime);
        }
        else {
            Log.w(TAG, "Real Time: NON SINCRONIZZATO");
        }
        return realTime;
    }

    /**
     * Drops the stored time data and fetches the network time again, off the calling thread.
     */
    public void forceSynchronization() {
        clearTimeData();
        // Runs off the calling thread. Until the fetch stores new data, getRealSyncTime returns 0
        // and shouldSynchronizeTime returns true, and they stay that way if the fetch fails.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getAndStoreCurrentNptTime();
            }
        }).start();
    }

    public Boolean shouldSynchronizeTime(){
        SharedPreferences sharedPref = mContext.getSharedPreferences(SK_SYNC_TIME, Context.MODE_PRIVATE);
        Boolean est = false;

        long mLastSynkElsultimoUptime = sharedPref.getLong(SK_ELS_TIME_UPD, 0);
        long mLatestSynkNtpTime = sharedPref.getLong(SK_NTP_TIME, 0);
        long mLatestSynkLocalTime = sharedPref.getLong(SK_LOCAL_TIME, 0);

        // True when any of the three snapshot values is zero or negative; the delta value is not
        // checked.
        est = (mLastSynkElsultimoUptime <= 0 || mLatestSynkNtpTime <= 0 || mLatestSynkLocalTime <= 0);
        Log.d(TAG, "Should Sync TIME: " + est);
        return est;
    }
}
