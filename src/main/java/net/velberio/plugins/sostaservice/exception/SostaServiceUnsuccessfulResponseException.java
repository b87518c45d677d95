package net.velberio.plugins.sostaservice.exception;

/**
 * The parking service failed the request, or answered with Esito false (its MsgEsito as message).
 */
public class SostaServiceUnsuccessfulResponseException extends Exception {

    public SostaServiceUnsuccessfulResponseException() {
        super("Unsuccessful response from the parking service");
    }

    public SostaServiceUnsuccessfulResponseException(String message) {
        super(message);
    }
}
