package testsupport;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * Test helpers of the app side: static fields set by reflection, the SDK's singletons reset.
 */
public class AppTestSupport {

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Points TimeSyncUtils' SNTP requests at a port on the loopback. */
    public static void sntpOnLoopback(int port) {
        setStatic(net.velberio.plugins.Vix.TimeSyncUtils.class, "SNTP_HOST", "127.0.0.1");
        setStatic(net.velberio.plugins.Vix.SntpClient.class, "NTP_PORT", port);
    }

    /** Forgets the SDK singletons; with a context the SDK counts as initialised on it. */
    public static void resetSdk(Context context) {
        setStatic(sdk.APIProvider.class, "instance", null);
        setStatic(sdk.APIProvider.class, "context", context);
        setStatic(core.AppPreferences.class, "instance", null);
        setStatic(core.TicketDatabase.class, "instance", null);
    }
}
