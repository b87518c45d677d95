package core.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import exceptions.SDKNotInitializedException;
import exceptions.SerializableException;

import sdk.APIResponse;

/**
 * Every factory wraps an APIResponse in Message.obj; what is 0, except textMessage and
 * resourceMessage (1) and okMessageWithWhat (caller's value).
 */
public class MessageFactory {

    /**
     * Creates a message containing the {@link APIResponse} that informs that the SDK was not initialized.
     *
     * @param requestID the id of the request that failed because the SDK was not initialized
     * @return a message containing the error
     */
    public static Message sdkNotInitializedMessage(int requestID) {
        Exception e = new SDKNotInitializedException();
        // The exception's own message becomes the response text, and the exception travels with
        // it.
        return createMessage(new APIResponse(requestID, APIResponse.Status.exception, e.getMessage(), null, e), APIResponse.TASK_FINISHED);
    }

    /**
     *  Creates a message containing the error associated with the error code & error message.
     *
     * @param requestID the id of the requets
     * @param code the code of the request
     * @param message the message of the request
     * @return a message containing the error
     */
    public static Message errorMessage(int requestID, int code, String message) {
        APIResponse r = new APIResponse(requestID, APIResponse.Status.error, message, null, null);
        // The error code is set after construction, as the constructor takes none; no exception is
        // attached.
        r.setErrorCode(code);
        return createMessage(r, APIResponse.TASK_FINISHED);
    }

    /**
     * Creates a status message containing the {@link APIResponse} that containing only a textMessage.
     *
     * @param requestID    the id of the request
     * @param context      used to query the resources' layer to obtain the message in the context.
     * @param stringResourceID the resource id of the string to be displayed
     * @return a success message containing the text
     */
    public static Message okMessage(int requestID, Context context, int stringResourceID) {
        // The text is resolved now, so context must be non-null and the id must exist, or
        // getString throws Resources.NotFoundException.
        return createMessage(new APIResponse(requestID, APIResponse.Status.ok, context.getResources().getString(stringResourceID), null, null), APIResponse.TASK_FINISHED);
    }

    /**
     * Same as okMessage, but the caller chooses Message.what.
     */
    public static Message okMessageWithWhat(int requestID, Context context, int messageID, int what) {
        return createMessage(new APIResponse(requestID, APIResponse.Status.ok, context.getResources().getString(messageID), null, null), what);

    }

    /**
     * Creates a status message containing the {@link APIResponse} that containing an error associated with this context.
     *
     * @param requestID  the id of the request
     * @param context    the current context used to query the resources layer
     * @param error      the error that occurred at the time
     * @param resourceID the resource id of the message that is being used
     * @return a status message containing the error
     */
    public static Message contextExceptionMessage(int requestID, Context context, Exception error, int resourceID) {
        // Status stays ok while the exception is attached; the text comes from the resource, not
        // from the exception.
        return createMessage(new APIResponse(requestID, APIResponse.Status.ok, context.getResources().getString(resourceID), null, error), APIResponse.TASK_FINISHED);
    }

    /**
     * Creates a status message containing the {@link APIResponse} containing the status such as ERROR or OK, a resource ID message, and 1
     * {@link android.os.Bundle} to be tossed to the listener.
     *
     * @param requestID the id of the request
     * @param context   used to query the resources layer
     * @param status    the status associated with the status message
     * @param resID     the resource id of the message wanting to be displayed
     * @param bundle    the bundle to be delivered
     * @return a resource status message containing {@link APIResponse} with a message and Bundle to be tossed to the Activity
     */
    public static Message statusMessage(int requestID, Context context, APIResponse.Status status, int resID, Bundle bundle) {
        return createMessage(new APIResponse(requestID, status, context.getResources().getString(resID), bundle, null), APIResponse.TASK_FINISHED);
    }

    /**
     * Creates a failure message to inform of a {@link SerializableException}.
     *
     * @param requestID   the id of the request
     * @param e an exception that was thrown as a result of the failure
     * @return a message describing the failure
     */

    public static Message serializableExceptionMessage(int requestID, SerializableException e) {
        // getMessage() may be null, in which case the response text is null.
        return createMessage(new APIResponse(requestID, APIResponse.Status.exception, e.getMessage(), null, e), APIResponse.TASK_FINISHED);}

    /**
     * Creates a failure message to inform that something failed and was not caught.
     *
     * @param requestID   the id of the request
     * @param e an exception that was thrown as a result of the failure
     * @return a message describing the failure
     */
    public static Message exceptionMessage(int requestID, Exception e) {
        // Produces the same response as failureMessage.
        return createMessage(new APIResponse(requestID, APIResponse.Status.exception, e.getMessage(), null, e), APIResponse.TASK_FINISHED);}

    /**
     * Creates a text message with the string passed in.
     *
     * @param requestID   the id of the request
     * @param textMessage the string value of the message that wants to be displayed.
     * @return a success message containing the string to display
     */

    public static Message textMessage(int requestID, String textMessage) {
        // This sets what to 1, while plainMessage sends the same ok text with 0.
        return createMessage(new APIResponse(requestID, APIResponse.Status.ok, textMessage, null, null), APIResponse.TASK_INFO);}

    /**
     * Creates a response message containing information about the response.
     *
     * @param requestID the Request ID that is being used
     * @param status    the status of the response
     * @param message   the message to be delivered to the message
     * @param b         the bundle to be delivered
     * @return a response to be displayed to the reciever of the message.
     */
    public static Message responseMessage(int requestID, APIResponse.Status status, String message, Bundle b) {
        return createMessage(new APIResponse(requestID, status, message, b, null), APIResponse.TASK_FINISHED);
    }

    // creates a Message with an APIResponse in it.
    private static Message createMessage(APIResponse r, int what) {
        // obj always holds the APIResponse; receivers cast it back from Message.obj.
        Message m = new Message();
        m.what = what;
        m.obj = r;
        return m;
    }

    /**
     * Like okMessage, but what is 1.
     */
    public static Message resourceMessage(int requestID, Context context, int resourceID) {
        return createMessage(new APIResponse(requestID, APIResponse.Status.ok, context.getResources().getString(resourceID), null, null), APIResponse.TASK_INFO);
    }

    public static Message failureMessage(int requestID, Exception e) {
        return createMessage(new APIResponse(requestID, APIResponse.Status.exception, e.getMessage(), null, e), APIResponse.TASK_FINISHED);
    }

    /**
     * Same as textMessage, except that what is 0.
     */
    public static Message plainMessage(int requestsID, String message) {
        return createMessage(new APIResponse(requestsID, APIResponse.Status.ok, message, null, null), APIResponse.TASK_FINISHED);
    }
}
