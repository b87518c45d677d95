/*
 * Checked SDK error: no FlashPass animation is stored for the current day.
 */
package exceptions;

public class NoFlashPassAnimationsException extends SerializableException {

    public NoFlashPassAnimationsException() {
        super("No FlashPass animation is stored for today");
    }
}
