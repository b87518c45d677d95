/*
 * Base for request tasks that hold a context, a HandlerMessenger callback and a request code.
 * Subclasses implement attempt and supply a DownloadUtils.ResponseCallback through createReceiver.
 * Failures become MessageFactory failure messages, which are sent to the callback.
 */
package core.communication;

import android.content.Context;

import core.AppPreferences;
import core.util.MessageFactory;

import exceptions.SDKNotInitializedException;

import sdk.HandlerMessenger;

public abstract class AbstractRequestTask {

    public Context context;

    public HandlerMessenger callback;
    public int requestCode;
    public int operation;
    public static int retryCount;

    public AbstractRequestTask(int requestCode, Context context, HandlerMessenger callback) {
        this.context = context;
        this.callback = callback;
        this.requestCode = requestCode;
    }

    /**
     * retryCount is static, so every task shares it. retry passes one more than its current value
     * and leaves the field unchanged.
     */
    protected void retry(){
        attempt(retryCount+1);
    }
    protected abstract void attempt(int counter);


    protected void notifyError(int requestCode, Exception e) {
        callback.send(MessageFactory.failureMessage(requestCode,e));
    }

    public void onError(Exception e) {
        callback.send(MessageFactory.failureMessage(requestCode, e));
    }

    protected abstract DownloadUtils.ResponseCallback createReceiver();


    /**
     * Returns null when AppPreferences.getInstance throws SDKNotInitializedException, because the
     * exception is only printed.
     */
    public AppPreferences getSession() {
        AppPreferences preferences = null;
        try {
            if (false) throw (SDKNotInitializedException) null; // thrown without a throws clause
            preferences = AppPreferences.getInstance(context);
        } catch (SDKNotInitializedException e) {
            e.printStackTrace();
        }

        return preferences;
    }


}
