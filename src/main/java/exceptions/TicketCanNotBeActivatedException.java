/*
 * Checked SDK error for a ticket that cannot be activated; its message either names the ticket
 * state or is the given text.
 */
package exceptions;

import modules.ticketManagerModule.TicketData.PurchasedTicket;

public class TicketCanNotBeActivatedException extends SerializableException {

    public TicketCanNotBeActivatedException(PurchasedTicket.TicketStateEnum state) {
        super("Ticket state: " + state);
    }

    public TicketCanNotBeActivatedException(String text) {
        super(text);
    }
}
