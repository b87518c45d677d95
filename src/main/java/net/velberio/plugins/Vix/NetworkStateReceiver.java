/*
 * Reacts to connectivity-change broadcasts. When the intent carries extras and the active network
 * is connected or connecting, it starts two independent background tasks: one refreshes the stored
 * time through TimeSyncUtils when a sync is due, and the other asks APIProvider to update its
 * correction factor. Nothing orders the two tasks relative to each other. Without a usable network
 * it only logs, and only when the intent flags no connectivity.
 */
package net.velberio.plugins.Vix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import sdk.APIProvider;

/**
 * Network State Receiver
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkStateReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG, "Network connectivity change");
        // Broadcasts without extras are ignored entirely, even if a network is up.
        if (intent.getExtras() != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                Log.i(TAG, "Network " + activeNetwork.getTypeName() + " connected");

                // AsyncTask runs doInBackground off the main thread. The context captured from
                // onReceive is used inside it.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        TimeSyncUtils timeSyncUtils = new TimeSyncUtils(context);
                        // The time is fetched and stored only when shouldSynchronizeTime returns
                        // true, so a connectivity event does not by itself force a fetch.
                        if (timeSyncUtils.shouldSynchronizeTime()) {
                            timeSyncUtils.getAndStoreCurrentNptTime();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                    }
                }.execute();

                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        Log.d(TAG, "Vix Updating Correction Factor on network connectivity change.");
                        // Passes null as the argument and discards whatever the call produces.
                        APIProvider.updateCorrectionFactor(null);
                        return null;
                    }
                }.execute();

            } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                Log.d(TAG, "There's no network connectivity");
            }
        }
    }
}
