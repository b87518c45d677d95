/*
 * Checked SDK error with a fixed message: the SDK is not initialized.
 */
package exceptions;

public class SDKNotInitializedException extends SerializableException {

    public SDKNotInitializedException() {
        super("The SDK is not initialized");
    }
}
