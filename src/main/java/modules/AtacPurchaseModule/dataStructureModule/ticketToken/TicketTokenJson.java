package modules.AtacPurchaseModule.dataStructureModule.ticketToken;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketTokenJson {

    /**
     * Builds {"ClientId": id, "SessionIdentifier": session}; with org.json, putting a null
     * sessionIdentifier leaves that key out.
     */
    public static JSONObject buildTokenRequest(long clientId, String sessionIdentifier) throws JSONException {
        JSONObject js = new JSONObject();
        js.put("ClientId",clientId);
        js.put("SessionIdentifier",sessionIdentifier);
        return js;
    }
}
