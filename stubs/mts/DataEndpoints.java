/*
 * Part of the ticketing server stand-in (see MtsServer): the SDK data that an update fetches —
 * configuration with the version ids, the client private key, the FlashPass animations and the
 * topology — and the system time. Each version id names the data the stand-in serves now; a
 * test that changes the data raises its id, as the real service would.
 */
package mts;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataEndpoints {

    public int rsaKeyId = 1;
    public int flashPassAnimationId = 1;
    public int topologyVersionId = 1;
    /** Seconds the stand-in's clock runs ahead of this machine's. */
    public long clockOffsetSeconds = 0;
    public final KeyPair clientKeys;
    /** Times each path was served, so a test can tell a download from a skipped one. */
    public final java.util.Map<String, Integer> served = new java.util.concurrent.ConcurrentHashMap<>();

    DataEndpoints(MtsServer server) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // The QR payload gives its signature a one-byte length: a 1024-bit key signs in 128 bytes.
            generator.initialize(1024);
            clientKeys = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        server.register("/getConfiguration", request -> count("/getConfiguration", configuration()));
        server.register("/actualClientPrivateKey", request -> count("/actualClientPrivateKey", new JSONObject()
                .put("ClientPrivateKey", Base64.getEncoder().encodeToString(clientKeys.getPrivate().getEncoded()))
                .put("KeyId", rsaKeyId)));
        server.register("/flashPassAnimation", request -> count("/flashPassAnimation", animations()));
        server.register("/ticketTypes", request -> count("/ticketTypes", topology()));
        server.register("/getSystemTime", request -> new JSONObject().put("SystemTimeUtc", MtsServer.date(now())));
    }

    public long now() {
        return System.currentTimeMillis() + clockOffsetSeconds * 1000;
    }

    private JSONObject count(String path, JSONObject answer) {
        served.merge(path, 1, Integer::sum);
        return answer;
    }

    private JSONObject configuration() throws JSONException {
        return new JSONObject()
                .put("TopologyVersionId", topologyVersionId)
                .put("RsaKeyId", rsaKeyId)
                .put("FlashPassAnimationId", flashPassAnimationId)
                .put("TicketSelectionAddress", "https://localhost:18443/purchase")
                .put("OnlineTicketActivation", true)
                .put("TicketInstanceValidityTime", 3600)
                .put("TimeAdjustmentRequired", clockOffsetSeconds != 0)
                .put("SystemTimeUtc", MtsServer.date(now()));
    }

    /**
     * One animation a day, from yesterday to a week ahead, each dated at midnight UTC; colour
     * (1 to 6) and shape (1 to 4) follow from the day and the animation id.
     */
    private JSONObject animations() throws JSONException {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.setTimeInMillis(now());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_YEAR, -1);
        JSONArray list = new JSONArray();
        for (int i = 0; i < 9; i++) {
            long dayNumber = day.getTimeInMillis() / 86400000L + flashPassAnimationId;
            list.put(new JSONObject()
                    .put("ColorCode", dayNumber % 6 + 1)
                    .put("ShapeCode", dayNumber % 4 + 1)
                    .put("Date", MtsServer.date(day.getTimeInMillis())));
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        return new JSONObject().put("FlashPassAnimations", list);
    }

    /** The colour code (1 to 6) and shape code (1 to 4) of the animation of the day holding millis. */
    public int[] animationCodes(long millis) {
        long dayNumber = millis / 86400000L + flashPassAnimationId;
        return new int[] {(int) (dayNumber % 6 + 1), (int) (dayNumber % 4 + 1)};
    }

    JSONObject topology() throws JSONException {
        JSONObject concession = new JSONObject().put("Id", 1).put("Name", "Standard").put("Code", 1)
                .put("Description", "Standard fare");
        JSONObject category = new JSONObject().put("Id", 1).put("Name", "Urban").put("Code", 10)
                .put("Description", "Urban tickets");
        JSONObject zone = new JSONObject().put("Id", 1).put("Name", "Zone A").put("Code", 1)
                .put("Description", "City centre");
        JSONObject route = new JSONObject().put("Id", 1).put("Name", "Metro").put("Code", 1)
                .put("Description", "Metro lines");
        JSONArray tickets = new JSONArray();
        String[][] types = {{"1", "BIT", "100 minutes", "100", "150"}, {"2", "DAY", "24 hours", "1440", "700"}};
        for (String[] type : types) {
            tickets.put(new JSONObject().put("Id", Integer.parseInt(type[0])).put("Name", type[1])
                    .put("Code", type[1]).put("Currency", "EUR").put("Description", type[2])
                    .put("StartDateTime", MtsServer.date(0)).put("EndDateTime", MtsServer.date(4102444800000L))
                    .put("IsActivatedOnPurchase", false).put("TimeOfValidity", Integer.parseInt(type[3]))
                    .put("PeriodOfValidity", 0).put("ExpirationDays", 365).put("RouteId", 1).put("ZoneId", 1)
                    .put("Prices", new JSONArray().put(new JSONObject().put("ConcessionId", 1)
                            .put("Value", Integer.parseInt(type[4]))))
                    .put("TicketCategories", new JSONArray().put(new JSONObject().put("CategoryId", 1))));
        }
        return new JSONObject()
                .put("Categories", new JSONArray().put(category))
                .put("TicketTypes", tickets)
                .put("Zones", new JSONArray().put(zone))
                .put("Routes", new JSONArray().put(route))
                .put("Concessions", new JSONArray().put(concession));
    }
}
