/*
 * Tests Sosta's storage and notification handling under Robolectric. Sessions are saved from
 * server-style JSON through saveToRepository, then read, filtered for active ones and deleted
 * through Sosta's repository methods. Notifications are scheduled with the local-notification
 * plugin's classes and read back from its Manager by id. Other tests check that a save replaces
 * the stored set and commits through the given listener, and that extending a terminated session
 * reports a failure to its callback.
 */
package net.velberio.plugins.databucket.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteTransactionListener;

import de.appplant.cordova.plugin.notification.Manager;
import de.appplant.cordova.plugin.notification.Notification;
import de.appplant.cordova.plugin.notification.Options;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.velberio.plugins.sostaservice.SostaServiceCallback;
import net.velberio.plusnetworking.Ambiente;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SostaTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sessionsFromTheServerAreSavedReadListedAsActiveAndDeleted() throws Exception {
        // The three sessions name their reference under three different keys and their environment
        // in different letter case. The first ends in the past; the other two end far in the
        // future.
        Sosta.saveToRepository(context, new JSONArray("["
                + "{\"RiferimentoSosta\":\"101\",\"DataFine\":\"2020-01-01T10:00:00+01:00\",\"ambiente\":\"TEST\"},"
                + "{\"RifVendita\":\"102\",\"DataFine\":\"2999-01-01T10:00:00Z\",\"ambiente\":\"stage\"},"
                + "{\"RifSosta\":\"103\",\"DataFine\":\"2999-01-01T10:00:00Z\",\"ambiente\":\"Prod\"}]"));

        // Each environment spelling maps to the matching Ambiente, and the sessions come back in
        // saved order.
        assertEquals(Arrays.asList(Ambiente.Test, Ambiente.Stage, Ambiente.Prod),
                Sosta.allFromRepository(context).stream().map(s -> s.ambiente).collect(Collectors.toList()));
        // 10:00 at +01:00 is 09:00 UTC, so the offset is applied when the date is parsed.
        assertEquals(new DateTime("2020-01-01T09:00:00Z").getMillis(),
                Sosta.fromRepository(context, "101").dataFine.getMillis());
        // Only sessions ending after now are active, so 101 is left out.
        assertEquals(Arrays.asList("102", "103"), rifs(Sosta.attiveFromRepository(context)));

        Sosta.deleteAllFromRepository(context);
        assertTrue(Sosta.allFromRepository(context).isEmpty());
    }

    @Test
    public void aSaveReplacesTheStoredSessionsAndCommitsThroughTheListener() throws Exception {
        // These sessions have no DataFine; only their references are compared.
        Sosta.saveToRepository(context, new JSONArray("[{\"RifSosta\":\"1\"},{\"RifSosta\":\"2\"}]"));
        final boolean[] committed = {false};
        // The second save goes through the listener variant and removes sessions 1 and 2.
        Sosta.saveToRepository(context, new JSONArray("[{\"RifSosta\":\"3\"}]"), new SQLiteTransactionListener() {
            public void onBegin() {
            }

            public void onCommit() {
                committed[0] = true;
            }

            public void onRollback() {
            }
        });

        assertEquals(Collections.singletonList("3"), rifs(Sosta.allFromRepository(context)));
        // onCommit runs only when the transaction succeeded.
        assertTrue(committed[0]);
    }

    @Test
    public void updateNotificationsReschedulesTheWarningAndTheOngoingOne() throws Exception {
        scheduleNotifications();
        Sosta sosta = sosta("101");

        sosta.updateNotifications(context);

        Map<Integer, JSONObject> dicts = storedNotifications();
        // dataFine in epoch seconds, the unit of the at option.
        long fine = sosta.dataFine.getMillis() / 1000;
        // The warning, which has the session's own number as its id, is moved to 15 minutes (900
        // s) before the end.
        assertEquals(fine - 15 * 60, dicts.get(101).getLong("at"));
        // The ongoing notification is moved to the session's start.
        assertEquals(sosta.dataInizio.getMillis() / 1000, dicts.get(5).getLong("at"));
        JSONObject data = new JSONObject(dicts.get(5).getString("data"));
        assertEquals("101", data.getString("rifVendita"));
        // Its data carries the session's reference and end time, and the end time parses back to
        // the same instant.
        assertEquals(fine * 1000, new DateTime(data.getString("endTime")).getMillis());
        // Notification 7 belongs to another session and gets no at.
        assertFalse(dicts.get(7).has("at"));
    }

    @Test
    public void clearNotificationsCancelsTheWarningAndTheOngoingOneOnly() throws Exception {
        scheduleNotifications();

        sosta("101").clearNotifications(context);

        // Only notification 7, of session 202, is left.
        assertEquals(Collections.singleton(7), storedNotifications().keySet());
    }

    @Test
    public void clearNotificationsSkipsAnOngoingOneWithoutData() throws Exception {
        // An ongoing notification without a data field must neither stop clearNotifications nor be
        // removed.
        new Notification(context, new Options(context).parse(new JSONObject("{\"id\":3,\"ongoing\":true}")), null, null).schedule();
        scheduleNotifications();

        sosta("101").clearNotifications(context);

        assertEquals(new HashSet<>(Arrays.asList(3, 7)), storedNotifications().keySet());
    }

    @Test
    public void aTerminatedSessionReportsTheRefusedExtensionToTheCallback() {
        Sosta sosta = sosta("101");
        // A terminated session refuses an extension.
        sosta.setTerminata();
        final Object[] failure = new Object[2];

        // Asks to move the end one hour later.
        sosta.prolunga(context, sosta.dataFine.plusHours(1), new SostaServiceCallback<Sosta>() {
            public void onSuccess(Sosta result) {
            }

            public void onFailure(Sosta source, Exception cause) {
                failure[0] = source;
                failure[1] = cause;
            }
        });

        // Checked straight after the call, so the failure is reported before prolunga returns,
        // with the session itself as source.
        assertSame(sosta, failure[0]);
        assertTrue(failure[1] instanceof RuntimeException);
    }

    private static List<String> rifs(List<Sosta> soste) {
        return soste.stream().map(s -> s.rifVendita).collect(Collectors.toList());
    }

    private static Sosta sosta(String rifVendita) {
        Sosta sosta = new Sosta();
        sosta.rifVendita = rifVendita;
        // Start and end are one hour apart in UTC, far in the future.
        sosta.dataInizio = new DateTime(2030, 1, 1, 9, 0, DateTimeZone.UTC);
        sosta.dataFine = new DateTime(2030, 1, 1, 10, 0, DateTimeZone.UTC);
        return sosta;
    }

    /** The warning of session 101 (its id), its ongoing one (5) and another session's (7). */
    private void scheduleNotifications() throws Exception {
        // The data option is itself a JSON string, hence the escaped quotes.
        for (String json : new String[]{"{\"id\":101}",
                "{\"id\":5,\"ongoing\":true,\"data\":\"{\\\"rifVendita\\\":\\\"101\\\"}\"}",
                "{\"id\":7,\"ongoing\":true,\"data\":\"{\\\"rifVendita\\\":\\\"202\\\"}\"}"}) {
            new Notification(context, new Options(context).parse(new JSONObject(json)), null, null).schedule();
        }
    }

    private Map<Integer, JSONObject> storedNotifications() throws Exception {
        Map<Integer, JSONObject> dicts = new HashMap<>();
        // Maps each stored notification's id to its options dictionary.
        for (Notification n : Manager.getInstance(context).getAll()) {
            dicts.put(n.getId(), n.getOptions().getDict());
        }
        return dicts;
    }
}
