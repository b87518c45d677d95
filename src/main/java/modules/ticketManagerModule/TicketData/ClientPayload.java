/*
 * Wraps a client identifier in a new JSON object under the single key ClientId and returns it.
 */
package modules.ticketManagerModule.TicketData;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientPayload {
    public static JSONObject buildClientPayload(long clientId) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("ClientId", clientId);
        return payload;
    }
}
