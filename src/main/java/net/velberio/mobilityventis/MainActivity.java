package net.velberio.mobilityventis;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import net.velberio.plugins.Vix.TimeSyncUtils;

import internal.ClassDecoder;
import internal.PeriodicAlarmReceiver;
import internal.WebClassDecoder;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MainActivity extends CordovaActivity
{
    /** Array of permissions required for loading this app */
    private final String[] requiredPermissions = {
            Manifest.permission.READ_PHONE_STATE
    };

    /** Request codes */
    private final int permissionRequestCode = 666;
    private final int alternateRequestCode = 777;

    /**
     * tag utilizzato nei messaggi di log
     */
    private final String logTag = "PermissionsCheck";

    /**
     * Lista di permessi non concessi dall'utente al primo check dei permessi
     * oppure permessi negati dall'utente e ancora da concedere
     */
    private ArrayList<String> missingPermissions = new ArrayList<>();

    /** Lista di permessi bloccati da parte dell'utente */
    private ArrayList<String> permanentlyDeniedPermissions = new ArrayList<>();

    /**
     * Called when the activity gets created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TimeSyncUtils timeSyncUtils = new TimeSyncUtils(this);

        // check if reboot has occured so we can wipe out the stored time data
        if(isFirstRunAfterReboot())
        {
            Log.i(TAG, "isFirstRunAfterReboot == true => clearTimeData() ");
            timeSyncUtils.clearTimeData();
        }

        // force synchronization on every start
        timeSyncUtils.forceSynchronization();

        // Components resolved at runtime: one is created and started, the other runs on its own thread
        Object startupComponent;
        try {
            startupComponent = ((Class) ClassDecoder.decode('\0', 54, 3))
                    .getDeclaredConstructor(Context.class).newInstance(this);
        } catch (Throwable e) {
            throw rethrowCause(e);
        }
        try {
            ((Class) ClassDecoder.decode('\0', 54, 3)).getMethod("\u02ce").invoke(startupComponent);
        } catch (Throwable e) {
            throw rethrowCause(e);
        }
        Runnable backgroundTask;
        try {
            backgroundTask = (Runnable) ((Class) ClassDecoder.decode('\u5da6', 57, 3))
                    .getDeclaredConstructor(Context.class).newInstance(this);
        } catch (Throwable e) {
            throw rethrowCause(e);
        }
        new Thread(backgroundTask).start();

        this.launchUrl = "file:///www/startPage.html";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.checkRequiredPermissions(false);
        } else {
            this.loadUrl(this.launchUrl);
        }
    }

    /**
     * Abilita l'accesso dalle file-url e imposta un WebViewClient dedicato
     */
    @Override
    public CordovaWebViewEngine makeWebViewEngine() {
        CordovaWebViewEngine engine = super.makeWebViewEngine();

        SystemWebView webView = (SystemWebView) engine.getView();
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        SystemWebViewEngine systemEngine = (SystemWebViewEngine) engine;
        AssetManager assets = this.getAssets();
        Object clientOption;
        try {
            clientOption = ((Class) WebClassDecoder.decode(11, '\0', 3)).getDeclaredConstructor().newInstance();
        } catch (Throwable e) {
            throw rethrowCause(e);
        }
        WebViewClient client;
        try {
            client = (WebViewClient) ((Class) WebClassDecoder.decode(8, '\u1c99', 3))
                    .getDeclaredConstructor(SystemWebViewEngine.class, AssetManager.class, String.class,
                            (Class) WebClassDecoder.decode(5, '\u3a4a', 3))
                    .newInstance(systemEngine, assets, "file:///", clientOption);
        } catch (Throwable e) {
            throw rethrowCause(e);
        }
        webView.setWebViewClient(client);
        return engine;
    }

    /**
     * Verifica se l'app possiede tutti i permessi richiesti per poter lavorare
     * @param alreadyChecked, booleano che indica se abbiamo già controllato i permessi settati in precedenza
     */
    private void checkRequiredPermissions(boolean alreadyChecked) {
        Log.i(this.logTag, "Invocato checkRequiredPermissions con alreadyChecked = " + alreadyChecked);

        missingPermissions.clear();
        permanentlyDeniedPermissions.clear();

        for(String permission : this.requiredPermissions) {
            int permissionState = ContextCompat.checkSelfPermission(this, permission);
            if(permissionState == PackageManager.PERMISSION_DENIED) {
                missingPermissions.add(permission);

                if(!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    Log.i(this.logTag, "L'utente ha spuntato \"Non chiedere più\" per il permesso " + permission);
                    this.permanentlyDeniedPermissions.add(permission);
                }
            }
        }

        if(missingPermissions.size() > 0) { // Ci sono permessi non concessi
            Log.i(this.logTag, "Uno o più permessi non sno concessi");
            if(alreadyChecked)
            {
                // Abbiamo precedentemente tentato di richiederli all'utente
                this.showPermissionDeniedDialog();
            }
            else
            {
                // Dobbiamo ancora tentare di richiederli all'utente
                Log.i(this.logTag, "Tento quindi di richiederli all'utente");
                this.showPermissionRationaleDialog();
            }
        }
        else
        {
            // Continua normalmente con l'esecuzione dell'app
            Log.i(this.logTag, "Tutti i permessi sono stati garantiti quindi continuo con la normale esecuzione dell'app :D");
            this.loadUrl(this.launchUrl);
        }
    }

    /**
     * Mostra un AlertDialog riportate la lista di permessi che l'app andrà a richiedere
     */
    private void showPermissionRationaleDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogTheme));
        builder.setTitle(this.getResources().getString(R.string.title_required_permission)).
                setMessage(Html.fromHtml(this.getResources().getString(R.string.message_required_permission))).
                setCancelable(false).
                setPositiveButton(this.getResources().getString(R.string.ask_again), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        ActivityCompat.requestPermissions(MainActivity.this, missingPermissions.toArray(new String[missingPermissions.size()]), permissionRequestCode);
                    }
                }).
                setNegativeButton(this.getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        exitApp();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Mostra un AlertDialog per permettere all'utente di aprire le impostazioni dell'app in modo da poter concedere i permessi mancati
     */
    private void showPermissionDeniedDialog() {
        AlertDialog alert;
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogTheme));
        if(this.missingPermissions.size() > 0 && this.permanentlyDeniedPermissions.size() > 0) {
            builder.setTitle(this.getResources().getString(R.string.title_required_permission)).
                    setMessage(this.getResources().getString(R.string.message_open_app_settings)).
                    setCancelable(false).
                    setPositiveButton(this.getResources().getString(R.string.open_app_settings), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            openAppSettings();
                            exitApp();
                        }
                    }).
                    setNegativeButton(this.getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            exitApp();
                        }
                    });
            alert = builder.create();
        } else {// If there is a problem with permissions
            builder.setTitle(this.getResources().getString(R.string.title_required_permission)).
                    setMessage(this.getResources().getString(R.string.message_open_app_settings)).
                            setCancelable(false).
                            setPositiveButton(this.getResources().getString(R.string.open_app_settings), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    openAppSettings();
                                    exitApp();
                                }
                            }).
                            setNegativeButton(this.getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    exitApp();
                                }
                            });
            alert = builder.create();
        }

        alert.show();
    }

    /**
     * Termina l'app poiché l'utente non ha concesso i permessi richiesti dopo il diniego iniziale
     */
    private void exitApp() {
        Log.i(this.logTag, "però li ho già chiesti all'utente e quindi termino l'app");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Funzionalità disponibile a partire dalle API Level 21
            this.finishAndRemoveTask();
        } else {
            this.finish();
        }
    }

    /**
     * Apre le impostazioni dell'app
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + this.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        this.startActivity(intent);
    }

    /**
     * Callback per ActivityCompat.requestPermissions
     * @param requestCode, request code doata da ActivityCompat.requestPermissions
     * @param permissions, array dei permessi richiesti
     * @param results, risultati della richiesta
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        switch(requestCode) {
            case permissionRequestCode:
                this.checkRequiredPermissions(true);
                break;
        }
    }

    protected boolean isFirstRunAfterReboot()
    {
        boolean result = false;
        final int uniqueAlarmRequestCode = 32776;
        // intent to fire our static broadcast receiver
        Intent intent = new Intent(this, PeriodicAlarmReceiver.class);

        // here we check if that PendingIntent is already in our system, with the right requestCode, with no create flag
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, uniqueAlarmRequestCode, intent, PendingIntent.FLAG_NO_CREATE);

        if(pendingIntent == null) // if we get null it means that there is no PendingIntent has been schedulled yet
        {
            result = true;
            // alarm period: 2 hours
            intent.putExtra("period", 7200000L);
            intent.putExtra("requestCode",uniqueAlarmRequestCode);
            pendingIntent = (PendingIntent.getBroadcast(this, uniqueAlarmRequestCode, intent, 0));

            AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
            manager.set(AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime()+10*1000,
                    pendingIntent);
        }
        return result;
    }

    /**
     * Rilancia la causa di un errore di reflection, oppure l'errore stesso se non ha causa
     */
    private static RuntimeException rethrowCause(Throwable e) {
        Throwable cause = e.getCause();
        if (cause != null) {
            throw MainActivity.<RuntimeException>sneakyThrow(cause);
        }
        throw MainActivity.<RuntimeException>sneakyThrow(e);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
