package modules.AtacPurchaseModule.dataStructureModule.ticketToken;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketTokenJson {

    /**
     * Builds {"ClientId": id, "SessionIdentifier": session}; with org.json, putting a null
     * sessionID leaves that key out.
     */
    public static JSONObject buildTokenRequest(long actDeviceID, String sessionID) throws JSONException {
        JSONObject js = new JSONObject();
        js.put("ClientId",actDeviceID);
        js.put("SessionIdentifier",sessionID);
        return js;
    }
}
