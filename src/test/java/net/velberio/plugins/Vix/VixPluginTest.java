/*
 * Runs VixPlugin's actions under Robolectric and reads each answer from a CallbackContext subclass
 * that records every PluginResult. setUp resets the SDK and gives the plugin a Cordova interface
 * built on a plain created activity. The tests cover logged-out and logged-in answers, an unknown
 * action, and the error types of the lock-out status and of the SDK's time error. They also check
 * that a PlusHandler without a listener passes on only its final message. callbackOf and run
 * execute an action, run the main looper and expect exactly one result.
 */
package net.velberio.plugins.Vix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import core.AppPreferences;
import core.util.MessageFactory;

import java.util.ArrayList;
import java.util.List;

import modules.userAccountManagerModule.UserData.User;
import modules.userAccountManagerModule.UserData.UserBuilder;
import modules.userAccountManagerModule.UserSession;

import net.velberio.mobilityventis.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.APIResponse;

import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class VixPluginTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final VixPlugin plugin = new VixPlugin();
    private final Results callback = new Results();

    /** The callback of one JS call: keeps what the plugin sends. */
    static class Results extends CallbackContext {
        final List<PluginResult> sent = new ArrayList<>();

        Results() {
            // The web view is null; the sendPluginResult override below keeps every result in the
            // list, so the web view is never reached.
            super("Vix0", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            sent.add(result);
        }
    }

    @Before
    public void setUp() {
        AppTestSupport.resetSdk(app);
        plugin.cordova = new CordovaInterfaceImpl(Robolectric.buildActivity(Activity.class).create().get());
    }

    @Test
    public void actionsAnswerThroughTheCallback() throws Exception {
        // With no saved user, isLoggedIn still answers OK, with this message.
        assertEquals("User not logged in", run("isLoggedIn").getString("message"));

        User user = new UserBuilder().withUser(new User()).withId(7).withName("anna")
                .withEmail("anna@example.org").withPassword("secret").withLoggedIn(true).build();
        // Saving a user and a deferral makes the following actions see a logged-in, deferred user.
        UserSession.saveUser(app, user);
        UserSession.setDeferredUntil(AppPreferences.getInstance(app), 5000L);
        JSONObject lockOut = run("getUserLockedOutStatus");
        assertTrue(lockOut.getBoolean("isLockedOut"));
        // The stored deferral comes back unchanged as lockedOutUntil.
        assertEquals(5000L, lockOut.getLong("lockedOutUntil"));

        // getUser answers with the saved user's fields; the email is under the key Email.
        assertEquals("anna@example.org", run("getUser").getString("Email"));
        // Robolectric's device has no NFC adapter
        assertEquals("NOT_INSTALLED", callbackOf("getNfcStatus").getStrMessage());

        // An unknown action returns false and sends nothing through the callback.
        assertFalse(plugin.execute("noSuchAction", new JSONArray(), callback));
        assertTrue(callback.sent.isEmpty());
    }

    @Test
    public void lockOutStatusWithoutAUserIsAnError() throws Exception {
        PluginResult result = callbackOf("getUserLockedOutStatus");
        // Compared as an ordinal because getStatus returns an int.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // The error message is JSON whose type field names the exception.
        assertEquals("UserNotLoggedinException", new JSONObject(result.getMessage()).getString("type"));
    }

    @Test
    public void theSdkTimeErrorIsReportedAsTimeStampTooOld() throws Exception {
        // A listener that ignores progress, so only the final result reaches the callback.
        OnTaskFinished ignored = new OnTaskFinished() {
            public void onStillWorking(String status) {}
            public void onFinish() {}
        };
        // Feeds the handler an SDK error that carries the invalid-or-too-old timestamp code.
        new PlusHandler(app, callback, ignored, "getServerTime").handleMessage(MessageFactory.errorMessage(32,
                APIResponse.ERROR_CODE_THE_TIMESTAMP_IS_INVALID_OR_TOO_OLD, app.getString(R.string.vix_error_time)));
        assertEquals("TimeStampTooOldException", new JSONObject(callback.sent.get(0).getMessage()).getString("type"));
    }

    @Test
    public void aHandlerWithoutListenerSendsTheFinalResult() throws Exception {
        // Built without an OnTaskFinished listener.
        PlusHandler handler = new PlusHandler(app, callback);
        handler.handleMessage(MessageFactory.textMessage(1, "working"));
        handler.handleMessage(MessageFactory.plainMessage(1, "done"));
        // The text message counts as progress and sends nothing; only the plain message reaches
        // the callback.
        assertEquals(1, callback.sent.size());
        assertEquals("done", new JSONObject(callback.sent.get(0).getMessage()).getString("message"));
    }

    private PluginResult callbackOf(String action) throws Exception {
        Results results = new Results();
        assertTrue(plugin.execute(action, new JSONArray(), results));
        shadowOf(Looper.getMainLooper()).idle();
        // Each action must send exactly one result once the main looper has run.
        assertEquals(1, results.sent.size());
        return results.sent.get(0);
    }

    private JSONObject run(String action) throws Exception {
        PluginResult result = callbackOf(action);
        // run also requires an OK status and parses the message as JSON.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }
}
