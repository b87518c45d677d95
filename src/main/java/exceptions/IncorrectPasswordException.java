/*
 * Checked SDK error with a fixed message saying the password is incorrect.
 */
package exceptions;

public class IncorrectPasswordException extends SerializableException {

    public IncorrectPasswordException() {
        super("The password is incorrect");
    }
}
