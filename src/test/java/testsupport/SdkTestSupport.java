package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import core.communication.DownloadUtils;

import exceptions.SerializableException;

import garvovia.vixtechnology.com.vixmticketingsdk.R;

import mts.MtsServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import sdk.APIResponse;

/**
 * What the SDK tests share: the ticketing server stand-in (started once, where base_url points),
 * a clean SDK for each test, a Handler that records the SDK's messages, and the part of the
 * Android system that runs the services the SDK starts.
 */
public class SdkTestSupport {

    public static final String RESELLER_ID = "reseller-1";
    public static final String RESELLER_KEY = "reseller-key-1";

    private static MtsServer server;

    /** The stand-in, started on first use at the port of R.string.base_url. */
    public static synchronized MtsServer server() throws Exception {
        if (server == null) {
            server = new MtsServer(RESELLER_ID, RESELLER_KEY);
            int port = Uri.parse(context().getString(R.string.base_url)).getPort();
            server.start(port, "stubs/mts/mts-localhost.p12");
        }
        return server;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Forgets the SDK singletons of an earlier test, whose application is gone, and gives the
     * device its Android id.
     */
    public static void resetSdk() throws Exception {
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        AppTestSupport.resetSdk(null);
    }

    /** Forgets the SDK singletons and deletes the app's preferences and databases, as a new install does. */
    public static void wipeAppData() throws Exception {
        resetSdk();
        for (String database : context().databaseList()) {
            context().deleteDatabase(database);
        }
        File[] preferences = new File(context().getDataDir(), "shared_prefs").listFiles();
        for (File file : preferences == null ? new File[0] : preferences) {
            context().deleteSharedPreferences(file.getName().replace(".xml", ""));
        }
    }

    /** Records every message the SDK sends to its delegate. */
    public static class RecordingHandler extends Handler {
        public final List<APIResponse> responses = new ArrayList<>();
        public final List<Integer> whats = new ArrayList<>();

        public RecordingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            responses.add((APIResponse) msg.obj);
            whats.add(msg.what);
        }

        /** The final message (what 0) of the given request. */
        public APIResponse last() {
            return responses.get(responses.size() - 1);
        }

        public List<String> messages() {
            List<String> texts = new ArrayList<>();
            for (APIResponse r : responses) {
                texts.add(r.getMessage());
            }
            return texts;
        }

        /** Runs the SDK's services and the main looper until a final message (what 0) arrives. */
        public RecordingHandler await() throws InterruptedException {
            return await(h -> h.whats.contains(0));
        }

        public RecordingHandler await(Predicate<RecordingHandler> done) throws InterruptedException {
            long end = System.currentTimeMillis() + 30000;
            while (!done.test(this)) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("no answer from the SDK; messages so far: " + messages());
                }
                runStartedServices();
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            return this;
        }
    }

    /** Records what a request's receiver is told: "start", "error <code>", "success" or the exception's class. */
    public static class RecordingCallback extends DownloadUtils.ResponseCallback {
        public final List<String> results = new ArrayList<>();

        public void onStart() { results.add("start"); }
        public void onError(int code, String message) { results.add("error " + code); }
        public void onSuccess(Bundle data) { results.add("success"); }
        public void onException(SerializableException e) { results.add(e.getClass().getSimpleName()); }

        /** Runs the services and the main looper until an answer other than start has arrived. */
        public List<String> await() throws InterruptedException {
            new RecordingHandler().await(h -> results.stream().anyMatch(r -> !r.equals("start")));
            return results;
        }
    }

    /** Runs each IntentService that was started, as Android would, on this thread. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends IntentService> service =
                        (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildIntentService(service, intent).create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }
}
