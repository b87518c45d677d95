/*
 * Asks the server for a ticket token and reports the outcome to the caller's HandlerMessenger
 * under requestCode. The caller sets clientId and sessionIdentifier, then calls start(). start()
 * checks them and calls attempt(0), which records the operation and runs requestTicket.
 * requestTicket posts a TicketTokenJson body to the token endpoint through DownloadService, with
 * TicketTokenParser filling a Bundle and createReceiver's callback handling the reply. On success
 * the deferred calls of the session are cleared and deliverTicketToken removes the stored GUID and
 * sends an ok message; errors and exceptions become error or exception messages.
 */
package modules.AtacPurchaseModule.AttackPurchaseDataManagers;

import android.content.Context;
import android.os.Bundle;

import core.communication.AbstractRequestTask;
import core.communication.DownloadService;
import core.communication.DownloadUtils;

import core.util.MessageFactory;

import exceptions.IncorrectDeviceIDException;
import exceptions.InvalidParametersException;
import exceptions.NoUserLoggedException;
import exceptions.SDKNotInitializedException;
import exceptions.SerializableException;

import modules.AtacPurchaseModule.dataStructureModule.ticketToken.TicketTokenJson;
import modules.AtacPurchaseModule.dataStructureModule.ticketToken.TicketTokenParser;
import modules.userAccountManagerModule.UserSession;

import org.json.JSONException;

import sdk.APIResponse;
import sdk.HandlerMessenger;

public class TicketPurchaseRequest extends AbstractRequestTask {

    //region Variables
    //call input
    private long clientId;
    /**
     * Must be non-null and non-empty for start() to send anything; it is sent as
     * "SessionIdentifier".
     */
    private String sessionIdentifier;

    //endregion

    //region Constructors

    public TicketPurchaseRequest(int reqCode, Context c, HandlerMessenger messenger) {
        super(reqCode, c, messenger);
    }

    //endregion

    //region Custom methods

    private void deliverTicketToken(Bundle b) {
        try {
            if (false)
                throw new SDKNotInitializedException();

            // Removes the stored GUID before the result is sent, so PurchaseDataStore.getGuid
            // throws until a new GUID is saved.
            PurchaseDataStore.clearGuid(context);

            // Copies only the three values the parser put into b, so extra parser keys such as
            // "exception" never reach the caller.
            Bundle result = new Bundle();

            result.putInt("purchasedTicketPrice", b.getInt("purchasedTicketPrice"));
            result.putString("ticketToken", b.getString("ticketToken"));
            result.putSerializable("orderedTicket", b.getSerializable("orderedTicket"));

            callback.send(
                    MessageFactory.responseMessage(requestCode,
                            APIResponse.Status.ok, b.getString("ticketToken"), result));
        } catch (SDKNotInitializedException ex) {
            notifyError(requestCode, ex);
        }
    }

    /**
     * Returns false when sessionIdentifier is null or empty, and start() then reports
     * InvalidParametersException. Throws NoUserLoggedException when a session is set but clientId
     * is still 0, its unset default; otherwise returns true.
     */
    private boolean checkSession(int operation) throws NoUserLoggedException {

        if (sessionIdentifier != null && !sessionIdentifier.equalsIgnoreCase("")) {
            if (clientId == 0) {
                throw new NoUserLoggedException();
            }
            return true;
        }
        return false;
    }
    //endregion

    //region Builder methods

    public TicketPurchaseRequest setClientId(long clientId) {
        this.clientId = clientId;
        return this;
    }

    public TicketPurchaseRequest setSessionIdentifier(String session) {
        this.sessionIdentifier = session;
        return this;
    }

    //endregion

    //region Overrides

    @Override
    public void attempt(int operation) {
        // The receiver's onSuccess reads this value, so it must be set before the request starts.
        // It belongs to this task: the static retryCount is shared by every request task.
        this.operation = operation;

        // Only operation 0 issues a request; any other value does nothing.
        switch (operation) {
            case 0:
                requestTicket();
                break;
        }
    }

    private void requestTicket() {
        try {

            // The body is, for example, {"ClientId": 42, "SessionIdentifier": "abc"}. The endpoint
            // comes from a string resource, not from the purchase URL in PurchaseDataStore.
            new DownloadService().startWithData(context,
                    TicketTokenJson.buildTokenRequest(clientId,sessionIdentifier),
                    TicketUrlBuilder.getTicketTokenEndpointUrl(context),
                    TicketTokenParser.class,
                    createReceiver());

        } catch (JSONException | SDKNotInitializedException ex) {
            // Failures while building the body or the URL never start a download; they go to
            // notifyError under the same requestCode.
            notifyError(requestCode, ex);
        } catch (IncorrectDeviceIDException e) {
            notifyError(requestCode, e);
        }
    }

    @Override
    public DownloadUtils.ResponseCallback createReceiver() {
        return new DownloadUtils.ResponseCallback() {

            @Override
            public void onError(int code, String message) {
                // Server and transport failures are forwarded with their code and message; no
                // retry is made here.
                callback.send(MessageFactory.errorMessage(requestCode, code, message));
            }

            @Override
            public void onStart() {
                //no-op
            }

            @Override
            public void onSuccess(Bundle b) {
                // Same operation value that attempt() stored; only 0 leads to delivery.
                switch (operation) {
                    case 0:
                        //update deferred calls
                        UserSession.clearDeferred(getSession());
                        deliverTicketToken(b);
                        break;
                }
            }

            @Override
            public void onException(SerializableException se) {
                // Exceptions raised during the download or parse are passed on unchanged as
                // exception messages.
                callback.send(MessageFactory.exceptionMessage(requestCode, se));
            }
        };
    }

    /**
     * Start request<br>
     *
     * @throws NoUserLoggedException if there is no logged user
     */
    public void start() throws NoUserLoggedException {
        // A missing session gives an exception message through the callback rather than a thrown
        // exception; only a missing client id throws.
        if (checkSession(0))
            attempt(0);
        else
            callback.send(MessageFactory.exceptionMessage(requestCode, new InvalidParametersException()));
    }

    //endregion

}
