/*
 * Dispatches each JS call by its action name. Every call gets a new PlusHandler bound to that
 * call's CallbackContext and action, and the matching APIProvider method receives it, so its
 * result reaches JS through that handler. A few actions answer directly instead: stored tickets
 * and the user are turned into JSON with Gson, the NFC status is returned by name, and the
 * purchase starts VixActivity. Arguments are read by position from the JS array.
 */
package net.velberio.plugins.Vix;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

import java.util.List;

import modules.ticketManagerModule.TicketData.PurchasedTicket;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.APIProvider;

/**
 * Cordova plugin "Vix": the JS bridge into the ticketing SDK. Actions named after the APIProvider
 * calls that take a Handler run those calls, and their results come back through a PlusHandler.
 */
public class VixPlugin extends CordovaPlugin {

    private static String TAG = "VixPlugin";

    /**
     * Shared by every PlusHandler this plugin makes; it only logs progress and completion, so it
     * has no effect on results.
     */
    private OnTaskFinished onTaskFinished = new OnTaskFinished() {
        @Override
        public void onStillWorking(String status) {
            Log.d(TAG, "still working: " + status);
        }

        @Override
        public void onFinish() {
            Log.d(TAG, "task finished");
        }
    };

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The Cordova activity serves as the SDK's Context for every action.
        Context context = cordova.getActivity();
        // Built before the switch, even for actions that answer directly and never use it.
        PlusHandler handler = new PlusHandler(context, callbackContext, onTaskFinished, action);

        switch (action) {
            case "init":
                // Arguments come by position; a missing string argument makes getString throw
                // JSONException, which leaves execute as declared.
                APIProvider.init(context, args.getString(0), args.getString(1), handler);
                break;
            case "initAndUpdate":
                APIProvider.initAndUpdate(context, args.getString(0), args.getString(1), handler);
                break;
            case "update":
                APIProvider.update(handler);
                break;
            case "close":
                APIProvider.close(context, handler);
                break;
            case "registerUser":
                APIProvider.registerUser(args.getString(0), args.getString(1), args.getString(2),
                        args.optDouble(3, 0), args.optDouble(4, 0), handler);
                break;
            case "loginUser":
                APIProvider.loginUser(args.getString(0), args.getString(1), handler);
                break;
            case "loginUserWithNewDevice":
                APIProvider.loginUserWithNewDevice(args.getString(0), args.getString(1), args.getString(2), handler);
                break;
            case "logOut":
                APIProvider.logOut(handler);
                break;
            case "isLoggedIn":
                APIProvider.isLoggedIn(handler);
                break;
            case "getUserAccount":
                APIProvider.getUserAccount(handler);
                break;
            case "getUserLockedOutStatus":
                // PlusHandler answers this one with the lock-out status of the user
                APIProvider.getUserAccount(handler);
                break;
            case "verifyPassword":
                APIProvider.verifyPassword(args.getString(0), handler);
                break;
            case "changeUserName":
                APIProvider.changeUserName(args.getString(0), args.getString(1), handler);
                break;
            case "changeEmail":
                APIProvider.changeEmail(args.getString(0), args.getString(1), handler);
                break;
            case "changePassword":
                APIProvider.changePassword(args.getString(0), args.getString(1), handler);
                break;
            case "forgotPasswordWhenLoggedOut":
                APIProvider.forgotPasswordWhenLoggedOut(args.getString(0), handler);
                break;
            case "forgotPasswordWhenLoggedIn":
                APIProvider.forgotPasswordWhenLoggedIn(handler);
                break;
            case "checkPasswordChange":
                APIProvider.checkPasswordChange(handler);
                break;
            case "deleteUserAccount":
                APIProvider.deleteUserAccount(args.getString(0), handler);
                break;
            case "setFiscalInformationForUser":
                APIProvider.setFiscalInformationForUser(args.getString(0), args.getString(1), args.getString(2),
                        args.getString(3), args.getString(4), args.getString(5), args.getString(6), handler);
                break;
            case "getFiscalInformationForUser":
                APIProvider.getFiscalInformationForUser(handler);
                break;
            case "downloadPurchasedTickets":
                APIProvider.downloadPurchasedTickets(handler);
                break;
            case "getStoredPurchasedTickets":
                APIProvider.getStoredPurchasedTickets(handler);
                break;
            case "getStoredPurchasedTicketsWithState":
                // The state is matched by constant name, for example "ACTIVE"; a name that matches
                // no constant throws IllegalArgumentException, which is not caught here.
                APIProvider.getStoredPurchasedTicketsWithState(PurchasedTicket.TicketStateEnum.valueOf(args.getString(0)), handler);
                break;
            case "getTicketWithId":
                APIProvider.getTicketWithId(args.getLong(0), handler);
                break;
            case "activateTicketWithId":
                // Only the id is required; the second and third values default to 0 when absent.
                APIProvider.activateTicketWithId(args.getLong(0), args.optDouble(1, 0), args.optDouble(2, 0), handler);
                break;
            case "uploadActivatedTickets":
                APIProvider.uploadActivatedTickets(handler);
                break;
            case "deleteAllExpiredTickets":
                APIProvider.deleteAllExpiredTickets(handler);
                break;
            case "updateTicketStates":
                APIProvider.updateTicketStates(handler);
                break;
            case "getFlashPassForToday":
                APIProvider.getFlashPassForToday(handler);
                break;
            case "getServerTime":
                APIProvider.getServerTime(handler);
                break;
            case "updateCorrectionFactor":
                APIProvider.updateCorrectionFactor(handler);
                break;
            case "getPurchaseURL":
                // The language defaults to ENG when no argument is given; any other text must name
                // an APIProvider.Language constant.
                APIProvider.getPurchaseURL(handler, APIProvider.Language.valueOf(args.optString(0, "ENG")));
                break;
            case "getTicketToken":
                APIProvider.getTicketToken(handler);
                break;
            case "getStoredTickets":
                // stored tickets, one per sale, as PlusTicket JSON
                try {
                    List<PurchasedTicket> tickets = APIProvider.getStoredPurchasedTickets();
                    // Tickets are first filtered by sale id, then converted by
                    // ParsingUtils.parseTickets, and Gson's text is parsed again into a JSONArray
                    // for Cordova.
                    String json = new Gson().toJson(ParsingUtils.parseTickets(ParsingUtils.getFilteredPurchasedTicketsBySaleId(tickets)));
                    callbackContext.success(new JSONArray(json));
                } catch (Exception e) {
                    // Any failure, SDK exception or JSON error alike, reaches JS only as the
                    // exception's simple class name, for example "JSONException".
                    callbackContext.error(e.getClass().getSimpleName());
                }
                break;
            case "getUser":
                // the logged-in user as PlusUser JSON
                try {
                    // PlusUser wraps the account from the synchronous getUserAccount overload, and
                    // its Gson form becomes the JSONObject sent to JS.
                    String json = new Gson().toJson(new PlusUser(APIProvider.getUserAccount()));
                    callbackContext.success(new JSONObject(json));
                } catch (Exception e) {
                    callbackContext.error(e.getClass().getSimpleName());
                }
                break;
            case "getNfcStatus":
                // Answers with the enum constant's name as a plain string.
                callbackContext.success(new NFCDetector(context).getNfcStatus().name());
                break;
            case "startPurchase":
                // VixActivity shows the purchase page and sends the ticket token to this callback
                VixActivity.setContextCallBack(callbackContext);
                cordova.getActivity().startActivity(new Intent(context, VixActivity.class));
                break;
            default:
                // Returning false tells Cordova this plugin does not handle the action.
                return false;
        }
        // True means the action was recognised; the result goes to JS through the handler or the
        // callback context, not through this return value.
        return true;
    }
}
