package exceptions;

import java.io.Serializable;

/**
 * Base of the SDK's exceptions: they travel in Bundles and in APIResponse, so they are Serializable.
 */
public class SerializableException extends Exception implements Serializable {

    public SerializableException() {
        super();
    }

    public SerializableException(String message) {
        super(message);
    }
}
