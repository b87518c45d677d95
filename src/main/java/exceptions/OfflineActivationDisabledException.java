/*
 * Checked SDK error with a fixed message: offline ticket activation is disabled.
 */
package exceptions;

public class OfflineActivationDisabledException extends SerializableException {

    public OfflineActivationDisabledException() {
        super("Offline ticket activation is disabled");
    }
}
