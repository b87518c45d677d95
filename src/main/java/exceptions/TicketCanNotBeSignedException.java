/*
 * Checked SDK error for a ticket that cannot be signed; its message either names the ticket state
 * or is the given text.
 */
package exceptions;

import modules.ticketManagerModule.TicketData.PurchasedTicket;

public class TicketCanNotBeSignedException extends SerializableException {

    public TicketCanNotBeSignedException(PurchasedTicket.TicketStateEnum state) {
        super("Ticket state: " + state);
    }

    public TicketCanNotBeSignedException(String text) {
        super(text);
    }
}
