/*
 * Checked SDK error with a fixed message: no ticket with the requested id is stored.
 */
package exceptions;

public class TicketNotFoundException extends SerializableException {

    public TicketNotFoundException() {
        super("No ticket with this id is stored");
    }
}
