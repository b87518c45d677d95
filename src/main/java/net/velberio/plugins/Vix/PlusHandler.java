/*
 * Turns messages posted by the SDK into Cordova plugin results. handleMessage builds a JSON object
 * holding the status and message of an APIResponse, or status "unkown" and the object's text
 * otherwise. It maps known error messages and exception types to a type field with an ERROR
 * result, and for two commands it adds locked-out details from the user account. A what of 0 marks
 * the task finished: the listener's onFinish runs and the result goes to the callback. Any other
 * what sends the JSON text to onStillWorking and nothing to the callback.
 */
package net.velberio.plugins.Vix;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import exceptions.AccountDeferredException;
import exceptions.ConnectionStatusException;
import exceptions.IncorrectDeviceIDException;
import exceptions.OtherDeviceAlreadyRegisteredException;

import modules.userAccountManagerModule.UserData.User;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.APIProvider;
import sdk.APIResponse;

/**
 * Handler for the Vix SDK messages
 */
public class PlusHandler extends Handler {

    private static String TAG = "PLUSHANDLER";

    /**
     * Receives only final results; when null, results are just logged.
     */
    protected CallbackContext globalCallbackContext;

    /**
     * Only loginUserWithNewDevice and getUserLockedOutStatus, compared case-insensitively, change
     * the handling. The two-argument constructor leaves this null, and equalsIgnoreCase then
     * simply returns false.
     */
    private String issuedCommand;
    private OnTaskFinished onTaskFinished;

    private Context mContext;

    public PlusHandler(Context context, CallbackContext callback, OnTaskFinished onTaskFinished, String issuedCommand)
    {
        globalCallbackContext = callback;
        this.onTaskFinished = onTaskFinished;
        this.issuedCommand  = issuedCommand;
        this.mContext = context;
    }

    /**
     * Leaves issuedCommand and onTaskFinished null, so no command-specific handling happens and no
     * listener is called.
     */
    public PlusHandler(Context context, CallbackContext callback)
    {
        globalCallbackContext = callback;
        mContext = context;
    }

    /**
     * This is the method where you can manage all the messages that needs to be dispatched from the SDK to the View and eventually to the Client (App)
     */
    @Override
    public void handleMessage(Message msg)
    {
        Log.d(TAG,"HANDLING MESSAGE: " + issuedCommand);

        PluginResult result = null;

        JSONObject response = new JSONObject();

        // msg.obj must not be null, because the fallback branch calls toString on it.
        if(msg.obj instanceof APIResponse)
        {
            try
            {
                response.put("status", ((APIResponse)msg.obj).getStatus());
                response.put("message", ((APIResponse)msg.obj).getMessage());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
        else
        {
            try {
                response.put("status", "unkown");
                response.put("message", msg.obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // getString throws when status is missing, which lands in the catch below and gives an
        // ERROR result carrying a plain string.
        try
        {
            if(response.getString("status").equals("error"))
            {
                // The message is compared with the app's string resources resolved by name. An
                // error whose message matches neither still becomes ERROR, but without a type.
                if(response.getString("message").equals(mContext.getString(getResourceId("string","vix_error_time"))))
                {
                    response.put("status","exception");
                    response.put("type","TimeStampTooOldException");

                    result = new PluginResult(PluginResult.Status.ERROR,response);
                }
                else if(response.getString("message").equals(mContext.getString(getResourceId("string","vix_error_device_already_registered"))))
                {
                    response.put("status","exception");
                    response.put("type","DeviceAlreadyRegisteredException");

                    result = new PluginResult(PluginResult.Status.ERROR,response);
                }
                else
                    result = new PluginResult(PluginResult.Status.ERROR,response);
            }
            else if(response.getString("status").equals("exception"))
            {
                // An "exception" status can only come from an APIResponse, since the fallback
                // branch sets "unkown"; this cast relies on that.
                Exception e = ((APIResponse)msg.obj).getException();

                if(e instanceof OtherDeviceAlreadyRegisteredException)
                {
                    response.put("type","OtherDeviceAlreadyRegisteredException");

                    result = new PluginResult(PluginResult.Status.ERROR,response);
                }
                else if (e instanceof ConnectionStatusException) {
                    response.put("type", "ConnectionStatusException");
                    result = new PluginResult(PluginResult.Status.ERROR, response);
                }
                else if (e instanceof IncorrectDeviceIDException) {
                    response.put("type", "IncorrectDeviceIDException");
                    result = new PluginResult(PluginResult.Status.ERROR, response);
                }
                else if(e instanceof AccountDeferredException)
                {
                    response.put("type","AccountDeferredException");
                    result = new PluginResult(PluginResult.Status.ERROR,response);
                }
                else
                    result = new PluginResult(PluginResult.Status.OK,response);
            }
            else
                result = new PluginResult(PluginResult.Status.OK,response);

            /**
             * Gestisce il valore di ritorno del lockedOut Status su loginUserWithNewDevice.
             * Se la risposta alla callback è corretta, recupera l'oggetto User
             * e setta l'informazione all'interno del JSON di risposta
             */
            if("loginUserWithNewDevice".equalsIgnoreCase(issuedCommand)) {
                // Applies only to the final message whose status text is "ok". Any other outcome
                // keeps the result built above unchanged.
                if (result != null && msg.what == 0 && response.getString("status").equals("ok")) { // Utente loggato correttamente
                    Log.d(TAG, "PlusHanlder.loginUserWithNewDevice()");
                    User user = APIProvider.getUserAccount(); // Recupero l'utente
                    if (user != null) {
                        Log.d(TAG, "PlusHanlder.loginUserWithNewDevice: Oggetto User recuperato");
                        boolean isLockedOut = user.isAccountDeferred();
                        long deferredUntil = user.getDeferredUntil();
                        // Reports 0 unless the account is deferred. Example: deferred false with
                        // deferredUntil 5000 gives lockedOutUntil 0, while deferred true gives
                        // 5000.
                        long lockedOutUntil = isLockedOut ? deferredUntil : 0;

                        Log.d(TAG, "user.isAccountDeferred() = " + isLockedOut + " Until: " + deferredUntil + "ms");
                        response.put("isLockedOut", isLockedOut);
                        response.put("lockedOutUntil", lockedOutUntil);

                        // Rebuilds the result with the same status, recovered by indexing
                        // PluginResult.Status values with the ordinal returned by getStatus,
                        // together with the enlarged JSON.
                        result = new PluginResult(PluginResult.Status.values()[result.getStatus()], response);
                    }
                }
            }
            /**
             * Gestisce il valore di ritorno del lockedOut Status su: getUserLockedOutStatus().
             * Se la risposta alla callback è corretta, recupera l'oggetto User
             * e setta l'informazione all'interno del JSON di risposta
             */
            if("getUserLockedOutStatus".equalsIgnoreCase(issuedCommand))
            {
                // Unlike the login case, this runs whatever the status was. A found user replaces
                // the reply with a fresh OK object, dropping the SDK's original message.
                if (result != null && msg.what == 0) { // OK

                    Log.d(TAG, "PlusHanlder.getUserLockedOutStatus()");
                    // the Handler form returns null when no user is logged in; the plain one throws
                    User user = APIProvider.getUserAccount(null); // Recupero l'utente

                    if (user != null) {
                        Log.d(TAG, "PlusHanlder.getUserLockedOutStatus: Oggetto User recuperato");
                        // Recupero lo stato dell'utente
                        // - LockedOutStatus
                        // - LockedOutUntil
                        boolean isLockedOut = user.isAccountDeferred();
                        long deferredUntil = user.getDeferredUntil();
                        long lockedOutUntil = isLockedOut ? deferredUntil : 0;

                        JSONObject lockedOutResponse = new JSONObject();

                        lockedOutResponse.put("status", APIResponse.Status.ok);
                        lockedOutResponse.put("message", "");

                        Log.d(TAG, "user.getUserLockedOutStatus() = " + isLockedOut + " Until: " + deferredUntil + "ms");
                        lockedOutResponse.put("isLockedOut", isLockedOut);
                        lockedOutResponse.put("lockedOutUntil", lockedOutUntil);

                        result = new PluginResult(PluginResult.Status.OK, lockedOutResponse);
                    }
                   else
                    {
                        // With no logged-in user the reply becomes an ERROR shaped like the
                        // exception replies above, with type UserNotLoggedinException.
                        JSONObject lockedOutResponse = new JSONObject();

                        lockedOutResponse.put("message","UserNotLoggedinException");
                        lockedOutResponse.put("status","exception");
                        lockedOutResponse.put("type","UserNotLoggedinException");

                        // Impossibile recuperare l'utente
                        result = new PluginResult(PluginResult.Status.ERROR,lockedOutResponse);
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();

            // This string result replaces any result built so far. The choice between finishing
            // and still-working still follows msg.what.
            result = new PluginResult(PluginResult.Status.ERROR, "Error parsing response status");
        }

        // For getUserLockedOutStatus this logged object can differ from what is sent, because a
        // separate JSON object is built for that command.
        Log.d(TAG,"RESULT: " + response.toString());

        if(msg.what == 0)
        {
            Log.d("VIX","VIX TASK FINISHED");

            // onFinish, when an OnTaskFinished listener was given, runs before the result is sent.
            if(onTaskFinished != null)
                onTaskFinished.onFinish();

            if(result != null)
            {
                // Only logs the account's deferred state; the result that is sent is unaffected.
                if (APIProvider.doesInstanceExist() && APIProvider.isLoggedIn()) {
                    User user = APIProvider.getUserAccount();
                    Log.d(TAG, "APIProvider.getUserAccount isAccountDeferred=" + user.isAccountDeferred()
                            + " getDeferredUntil()=" + user.getDeferredUntil());
                }

                if(globalCallbackContext != null)
                    globalCallbackContext.sendPluginResult(result);
            }
            else
                Log.d(TAG,"result === null !!!");
        }
        else
        {
            Log.d("VIX","VIX TASK NOT FINISHED");
            // Interim messages send nothing to Cordova. The serialized JSON goes only to the
            // listener and is dropped when none was given.
            if(onTaskFinished != null)
                onTaskFinished.onStillWorking(response.toString());
        }
    }

    /**
     * Looks up a resource id by name and type in the app's own package. getIdentifier returns 0
     * when no such resource exists.
     */
    private int getResourceId(String type, String name){
        return mContext.getResources().getIdentifier(name,type,mContext.getPackageName());
    }
}
