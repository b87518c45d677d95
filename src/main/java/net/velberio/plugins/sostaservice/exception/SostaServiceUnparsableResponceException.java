package net.velberio.plugins.sostaservice.exception;

/**
 * The parking service's answer could not be read as the expected JSON.
 */
public class SostaServiceUnparsableResponceException extends Exception {

    public SostaServiceUnparsableResponceException(Throwable cause) {
        super(cause);
    }
}
