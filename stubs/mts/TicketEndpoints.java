/*
 * Part of the ticketing server stand-in (see MtsServer): the tickets the users bought. A purchase
 * is made with sell(...), as the purchase page would, for a client id and, when it comes from a
 * purchase session of the SDK, that session's identifier. The download (/purchasedTickets) returns
 * a client's tickets with the activations recorded so far, the upload (/purchasedTicketActivation)
 * records the activations a device made, and the ticket-token URL (/api/ticketToken, outside the
 * service) gives the token of the ticket bought in a purchase session. Names, prices and validity
 * come from the ticket types of the topology the stand-in serves. Refusals: 113 a ticket the
 * client doesn't own, 156 a session without a purchase.
 */
package mts;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import core.util.JsonDateConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketEndpoints {

    private static class Ticket {
        long id, saleId, clientId, purchasedDate;
        String session, token;
        JSONObject type;
        Long activatedDate, expiredDate, singleRideActivationDate;
    }

    private final DataEndpoints data;
    private final Map<Long, Ticket> tickets = new LinkedHashMap<>();
    /** Ticket and sale numbers are counted apart: a ticket's id is not its sale's. */
    private long nextId = 100001;
    private long nextSaleId = 1;

    TicketEndpoints(MtsServer server) {
        this.data = server.data;
        server.register("/purchasedTickets", this::download);
        server.register("/purchasedTicketActivation", this::upload);
        server.register("/api/ticketToken", this::token);
    }

    /**
     * Sells one ticket of the given type to the client, bought at purchasedDate (ms); the session
     * identifier is the SessionID of the purchase URL, or null. Returns the PurchasedTicketId.
     */
    public synchronized long sell(long clientId, int ticketTypeId, long purchasedDate, String sessionIdentifier)
            throws JSONException {
        JSONArray types = data.topology().getJSONArray("TicketTypes");
        Ticket ticket = new Ticket();
        for (int i = 0; i < types.length(); i++) {
            if (types.getJSONObject(i).getInt("Id") == ticketTypeId) {
                ticket.type = types.getJSONObject(i);
            }
        }
        if (ticket.type == null) {
            throw new IllegalArgumentException("no ticket type " + ticketTypeId);
        }
        ticket.id = nextId++;
        ticket.saleId = nextSaleId++;
        ticket.clientId = clientId;
        ticket.purchasedDate = purchasedDate;
        ticket.session = sessionIdentifier;
        tickets.put(ticket.id, ticket);
        return ticket.id;
    }

    /** The ticket as the download gives it. */
    public synchronized JSONObject ticket(long id) {
        try {
            return downloaded(tickets.get(id));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private synchronized JSONObject download(JSONObject request) throws JSONException {
        JSONArray list = new JSONArray();
        for (Ticket ticket : tickets.values()) {
            if (ticket.clientId == request.getLong("ClientId")) {
                list.put(downloaded(ticket));
            }
        }
        return new JSONObject().put("PurchasedTickets", list);
    }

    private synchronized JSONObject upload(JSONObject request) throws MtsServer.MtsError, JSONException {
        JSONArray activations = request.getJSONArray("PurchasedTickets");
        for (int i = 0; i < activations.length(); i++) {
            JSONObject activation = activations.getJSONObject(i);
            Ticket ticket = tickets.get(activation.getLong("PurchasedTicketId"));
            if (ticket == null || ticket.clientId != request.getLong("ClientId")) {
                throw new MtsServer.MtsError(113, "Not existing purchased ticket", "PurchasedTicketId");
            }
            ticket.activatedDate = date(activation, "ActivatedDate", ticket.activatedDate);
            ticket.expiredDate = date(activation, "ExpiredDate", ticket.expiredDate);
            ticket.singleRideActivationDate = date(activation, "SingleRideActivationDate",
                    ticket.singleRideActivationDate);
        }
        return new JSONObject();
    }

    private synchronized JSONObject token(JSONObject request) throws MtsServer.MtsError, JSONException {
        Ticket bought = null;
        for (Ticket ticket : tickets.values()) {
            if (ticket.clientId == request.getLong("ClientId")
                    && ticket.session != null && ticket.session.equals(request.optString("SessionIdentifier"))) {
                bought = ticket;
            }
        }
        if (bought == null) {
            throw new MtsServer.MtsError(156, "Invalid session identifier", "SessionIdentifier");
        }
        if (bought.token == null) {
            bought.token = UUID.randomUUID().toString();
        }
        int category = bought.type.getJSONArray("TicketCategories").getJSONObject(0).getInt("CategoryId");
        return describe(bought, new JSONObject()).put("TicketToken", bought.token)
                .put("CategoryName", name("Categories", category));
    }

    /** Price, names and validity of the ticket's type, put into the given object. */
    private JSONObject describe(Ticket ticket, JSONObject into) throws JSONException {
        JSONObject type = ticket.type;
        JSONObject price = type.getJSONArray("Prices").getJSONObject(0);
        return into.put("TicketTypeName", type.getString("Name"))
                .put("TicketTypeDescription", type.getString("Description"))
                .put("ZoneName", name("Zones", type.getInt("ZoneId")))
                .put("RouteName", name("Routes", type.getInt("RouteId")))
                .put("ConcessionName", name("Concessions", price.getInt("ConcessionId")))
                .put("Price", price.getInt("Value"))
                .put("Currency", type.getString("Currency"))
                .put("StartDateTime", type.getString("StartDateTime"))
                .put("EndDateTime", type.getString("EndDateTime"))
                .put("PeriodOfValidity", type.getInt("PeriodOfValidity"))
                .put("TimeOfValidity", type.getInt("TimeOfValidity"))
                .put("ExpirationDays", type.getInt("ExpirationDays"))
                .put("IsPersonalized", false);
    }

    /**
     * The download form: the fields that go into the QR payload (0 ticket id, 4 ticket type, 7
     * concession, 65 purchase time in seconds), the type's data and the recorded activation. A
     * ticket of type BIT carries one metro ride.
     */
    private JSONObject downloaded(Ticket ticket) throws JSONException {
        int concession = ticket.type.getJSONArray("Prices").getJSONObject(0).getInt("ConcessionId");
        JSONArray fields = new JSONArray()
                .put(new JSONObject().put("Id", 0).put("Value", ticket.id))
                .put(new JSONObject().put("Id", 4).put("Value", ticket.type.getInt("Id")))
                .put(new JSONObject().put("Id", 7).put("Value", concession))
                .put(new JSONObject().put("Id", 65).put("Value", ticket.purchasedDate / 1000));
        JSONObject json = describe(ticket, new JSONObject())
                .put("PurchasedTicketId", ticket.id)
                .put("SalesId", ticket.saleId)
                .put("Fields", fields)
                .put("PurchasedDate", MtsServer.date(ticket.purchasedDate))
                .put("IsActive", ticket.activatedDate != null)
                .put("ActivatedDate", dateOrNull(ticket.activatedDate))
                .put("ExpiredDate", dateOrNull(ticket.expiredDate))
                .put("IsSingleRide", "BIT".equals(ticket.type.getString("Code")))
                .put("SingleRideActivationDate", dateOrNull(ticket.singleRideActivationDate))
                .put("TransferStatus", 0);
        if (ticket.token != null) {
            json.put("TicketToken", ticket.token);
        }
        return json;
    }

    private String name(String list, int id) throws JSONException {
        JSONArray items = data.topology().getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt("Id") == id) {
                return items.getJSONObject(i).getString("Name");
            }
        }
        return null;
    }

    private static Long date(JSONObject activation, String key, Long recorded) throws JSONException {
        return activation.has(key) ? JsonDateConverter.parseDate(activation.getString(key)) : recorded;
    }

    private static Object dateOrNull(Long millis) {
        return millis == null ? JSONObject.NULL : MtsServer.date(millis);
    }
}
