/*
 * Checked SDK error: there are no activated tickets waiting for upload.
 */
package exceptions;

public class NoTicketsToUploadException extends SerializableException {

    public NoTicketsToUploadException() {
        super("There are no activated tickets to upload");
    }
}
