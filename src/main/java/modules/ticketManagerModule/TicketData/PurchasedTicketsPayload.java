/*
 * Builds the JSON sent to upload tickets activated offline. buildUploadPayload puts the client id
 * under ClientId and adds a PurchasedTickets array that buildPurchasedTicketsArray makes from
 * TicketStore.getOfflineActivatedTickets. Each element always carries PurchasedTicketId and adds
 * position and dates only when they are set.
 */
package modules.ticketManagerModule.TicketData;

import core.TicketDatabase;
import core.util.JsonDateConverter;

import exceptions.NoTicketsToUploadException;

import modules.ticketManagerModule.TicketStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedTicketsPayload {

    /**
     * Coordinates equal to 0 and null dates are left out of each element, and dates go through
     * JsonDateConverter.formatDate before being added. If the store returns no tickets, the loop
     * adds nothing and the array is empty.
     */
    private static JSONArray buildPurchasedTicketsArray(TicketDatabase database) throws NoTicketsToUploadException, JSONException {

        JSONArray purchasedTickets = new JSONArray();
        for (PurchasedTicketInfo offlineActivatedTicket : TicketStore.getOfflineActivatedTickets(database)) {
            JSONObject ticket = new JSONObject();
            ticket.accumulate("PurchasedTicketId", offlineActivatedTicket.getPurchasedTicketId());
            if (offlineActivatedTicket.getLatitude() != 0)
                ticket.accumulate("Latitude", offlineActivatedTicket.getLatitude());
            if (offlineActivatedTicket.getLongitude() != 0)
                ticket.accumulate("Longitude", offlineActivatedTicket.getLongitude());
            if (offlineActivatedTicket.getActivatedDate() != null)
                ticket.accumulate("ActivatedDate", JsonDateConverter.formatDate(offlineActivatedTicket.getActivatedDate()));
            if (offlineActivatedTicket.getExpiredDate() != null)
                ticket.accumulate("ExpiredDate", JsonDateConverter.formatDate(offlineActivatedTicket.getExpiredDate()));
            if (offlineActivatedTicket.getSingleRideActivationDate() != null)
                ticket.accumulate("SingleRideActivationDate", JsonDateConverter.formatDate(offlineActivatedTicket.getSingleRideActivationDate()));
            purchasedTickets.put(ticket);
        }
        return purchasedTickets;
    }

    /**
     * NoTicketsToUploadException and JSONException raised while building the array pass straight
     * to the caller, and no payload is returned then.
     */
    public static JSONObject buildUploadPayload(long clientId, TicketDatabase database) throws NoTicketsToUploadException, JSONException {
        JSONObject payload = new JSONObject();
        payload.put("ClientId", clientId);
        payload.accumulate("PurchasedTickets", buildPurchasedTicketsArray(database));
        return payload;
    }
}
