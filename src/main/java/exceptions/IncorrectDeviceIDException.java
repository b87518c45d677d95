/*
 * Checked SDK error with a fixed message about a missing or incorrect device id.
 */
package exceptions;

public class IncorrectDeviceIDException extends SerializableException {

    public IncorrectDeviceIDException() {
        super("The device id is missing or incorrect");
    }
}
