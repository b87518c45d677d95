/*
 * Checked SDK error: the password changed, so the user must log in again.
 */
package exceptions;

public class PasswordChangedException extends SerializableException {

    public PasswordChangedException() {
        super("The password was changed: log in again");
    }
}
