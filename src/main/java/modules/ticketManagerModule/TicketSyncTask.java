/*
 * Syncs a logged-in user's tickets with the server. The caller sets the user id and then calls
 * startPurchasedDownload or startActivatedUpload. Each step builds a payload, posts it through a
 * new DownloadService with its parser and a fresh receiver, and the receiver sends results, errors
 * and exceptions to the HandlerMessenger under requestCode. When the download reply flags
 * offline-activated tickets, the task chains straight into the upload. A successful upload deletes
 * those tickets locally.
 */
package modules.ticketManagerModule;

import android.content.Context;
import android.os.Bundle;

import core.EndpointUrls;
import core.TicketDatabase;
import core.communication.AbstractRequestTask;
import core.communication.DownloadService;
import core.communication.DownloadUtils;
import core.util.MessageFactory;

import exceptions.IncorrectDeviceIDException;
import exceptions.InvalidParametersException;
import exceptions.NoTicketsToUploadException;
import exceptions.NoUserLoggedException;
import exceptions.SDKNotInitializedException;
import exceptions.SerializableException;

import modules.ticketManagerModule.TicketData.ActivatedTicketsUploadParser;
import modules.ticketManagerModule.TicketData.ClientPayload;
import modules.ticketManagerModule.TicketData.PurchasedTicketsDownloadParser;
import modules.ticketManagerModule.TicketData.PurchasedTicketsPayload;
import modules.userAccountManagerModule.UserSession;

import garvovia.vixtechnology.com.vixmticketingsdk.R;

import org.json.JSONException;

import sdk.HandlerMessenger;

/**
 * Runs the ticket sync in two steps picked by operation. Step 0 uploads offline-activated tickets
 * and step 1 downloads purchased tickets. The same value later tells the shared receiver which
 * response handler to run.
 */
public class TicketSyncTask extends AbstractRequestTask {

    /**
     * Zero means no user. The start methods refuse to run until setUserId has given a non-zero id.
     */
    private long userId;

    public TicketSyncTask(int originalRequestCode, Context context, HandlerMessenger callback) {
        super(originalRequestCode, context, callback);
    }

    private void handleUploadResponse(Bundle data) {
        // The response bundle is not read. Reaching this point means the upload succeeded, so the
        // locally stored offline activations are deleted and their count is reported.
        TicketDatabase ticketDatabase = null;
        try {
            ticketDatabase = TicketDatabase.getInstance(context);
            int count = TicketStore.deleteOfflineActivatedTickets(ticketDatabase);
            callback.send(MessageFactory.plainMessage(requestCode, "uploaded " + count + " tickets"));
        } catch (SDKNotInitializedException e) {
            notifyError(requestCode, e);
        }
    }

    private void handleDownloadResponse(Bundle data) {
        // A missing "response" key counts as false, ending the sync with a single ok message.
        boolean needUpload = data.getBoolean("response", false);
        if (needUpload) {
            callback.send(MessageFactory.resourceMessage(requestCode, context, R.string.tickets_purchased_tickets_downloaded));
            callback.send(MessageFactory.resourceMessage(requestCode, context, R.string.offline_activated_tickets_found));
            // attempt(0) resets operation, so the next onSuccess from the receiver goes to
            // handleUploadResponse.
            attempt(0);
        } else {
            callback.send(MessageFactory.okMessage(requestCode, context, R.string.tickets_purchased_tickets_downloaded));
        }
    }

    private boolean ensureUserLogged() throws NoUserLoggedException {
        // This either throws or returns true, so callers get the missing-user case as an
        // exception.
        if (userId == 0) {
            throw new NoUserLoggedException();
        }
        return true;
    }

    private void uploadActivatedTickets() {
        try {
            DownloadService downloadService = new DownloadService();
            TicketDatabase database = TicketDatabase.getInstance(context);

            // NoTicketsToUploadException from building the payload is reported through
            // notifyError, not thrown, so the chained upload ends with an error message when there
            // is nothing to send.
            downloadService.startWithData(context, PurchasedTicketsPayload.buildUploadPayload(userId, database),
                    EndpointUrls.getPurchasedTicketActivationUrl(context), ActivatedTicketsUploadParser.class, createReceiver());

        } catch (JSONException e) {
            notifyError(requestCode, e);
        } catch (SDKNotInitializedException e) {
            notifyError(requestCode, e);
        } catch (NoTicketsToUploadException e) {
            notifyError(requestCode, e);
        } catch (IncorrectDeviceIDException e) {
            notifyError(requestCode, e);
        }
    }

    private void downloadPurchasedTickets() {
        try {
            DownloadService downloadService = new DownloadService();

            // The payload carries only the user id, while the upload payload above also reads the
            // database.
            downloadService.startWithData(context, ClientPayload.buildClientPayload(userId),
                    EndpointUrls.getPurchasedTicketsUrl(context), PurchasedTicketsDownloadParser.class, createReceiver());

        } catch (JSONException e) {
            notifyError(requestCode, e);
        } catch (SDKNotInitializedException e) {
            notifyError(requestCode, e);
        } catch (IncorrectDeviceIDException e) {
            notifyError(requestCode, e);
        }
    }

    /**
     * Returns this so the id can be set and a start method called in one chain.
     */
    public TicketSyncTask setUserId(long userId) {
        this.userId = userId;
        return this;
    }

    @Override
    public void attempt(int operation) {
        // Set this before starting the request, because the receiver reads it when the response
        // arrives. It belongs to this task: the static retryCount is shared by every request task.
        // Values other than 0 or 1 start nothing.
        this.operation = operation;
        switch (this.operation) {
            case 0:
                uploadActivatedTickets();
                break;
            case 1:
                downloadPurchasedTickets();
                break;
        }
    }

    @Override
    public DownloadUtils.ResponseCallback createReceiver() {
        // The switch reads operation when the response arrives, not when the receiver is made, so
        // it follows the latest attempt call.
        return new DownloadUtils.ResponseCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(int code, String details) {
                // Transport errors are passed on as the code and details, with no retry here.
                callback.send(MessageFactory.errorMessage(requestCode, code, details));
            }

            @Override
            public void onSuccess(Bundle bundle) {
                switch (operation) {
                    case 0:
                        // The deferred session state is cleared before the response is handled, on
                        // both success paths.
                        UserSession.clearDeferred(getSession());
                        handleUploadResponse(bundle);
                        break;
                    case 1:
                        UserSession.clearDeferred(getSession());
                        handleDownloadResponse(bundle);
                        break;
                }

            }

            @Override
            public void onException(SerializableException e) {
                callback.send(MessageFactory.serializableExceptionMessage(requestCode, e));
            }
        };
    }

    /**
     * Throws NoUserLoggedException before any request is started when userId is 0.
     */
    public void startPurchasedDownload() throws NoUserLoggedException {
        if (ensureUserLogged()) {
            attempt(1);
        }
        else {
            callback.send(MessageFactory.exceptionMessage(requestCode, new InvalidParametersException()));
        }
    }

    /**
     * Same guard as startPurchasedDownload, but it runs only the upload step, with no download
     * first.
     */
    public void startActivatedUpload() throws NoUserLoggedException {
        if (ensureUserLogged()) {
            attempt(0);
        }
        else {
            callback.send(MessageFactory.exceptionMessage(requestCode, new InvalidParametersException()));
        }
    }
}
