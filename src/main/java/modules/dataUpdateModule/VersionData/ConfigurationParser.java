/*
 * Applies a configuration response to local settings and hands three version ids back to the
 * caller. parse first saves the ticket selection address, the time correction state and the ticket
 * activation settings. It then reads TopologyVersionId, RsaKeyId and FlashPassAnimationId into a
 * ConfigurationVersionHolder, wrapped in a BaseResponse under "response". Any exception yields
 * code 2 with a ParserException under "exception"; success yields 0.
 */
package modules.dataUpdateModule.VersionData;

import android.content.Context;
import android.os.Bundle;

import core.AppPreferences;
import core.SdkConfig;
import core.communication.BaseResponse;
import core.communication.DownloadUtils;
import core.util.JsonDateConverter;
import core.util.Logger;

import exceptions.ParserException;
import exceptions.SDKNotInitializedException;

import modules.AtacPurchaseModule.AttackPurchaseDataManagers.PurchaseDataStore;
import modules.serverTimeCorrectionModule.ServerTime;
import modules.serverTimeCorrectionModule.ServerTimeCorrectionData.CorrectionStore;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationParser extends DownloadUtils.Parser {

    /**
     * Parsing response from server
     *
     * @param context this application {@link Context}
     * @param response the json object received from the server
     * @param bundle receives the parsed response or the exception
     * @return the success (or fail) of the requests.
     */
    @Override
    public int parse(Context context, JSONObject response, Bundle bundle) {
        Logger.info("version parser " + response.toString());

        try {
            BaseResponse baseResponse = new BaseResponse();
            ConfigurationVersionHolder responseBody = new ConfigurationVersionHolder();
            // applyTicketSelectionAddress returns whether an address was saved, so the holder's
            // flag is its negation: a null or absent address gives ticketSelectionAbsent true.
            responseBody.setTicketSelectionAbsent(!applyTicketSelectionAddress(response, context));

            // These settings are saved before the three required ids are read, so a response
            // lacking one still leaves them applied even though parse returns 2.
            applyTimeAdjustment(response, context);
            applyTicketActivation(response, context);

            // getInt throws JSONException when a key is missing or not numeric, which sends parse
            // to its failure branch.
            responseBody.setTopologyVersionId(response.getInt("TopologyVersionId"));
            responseBody.setRsaKeyId(response.getInt("RsaKeyId"));
            responseBody.setFlashPassAnimationId(response.getInt("FlashPassAnimationId"));
            baseResponse.setBody(responseBody);
            bundle.putSerializable("response", baseResponse);
        } catch (Exception e) {
            bundle.putSerializable("exception", new ParserException(e.getMessage()));
            return 2;
        }
        return 0;
    }

    /**
     * If time adjust required, the server will return true and the date on the server date field
     */
    private void applyTimeAdjustment(JSONObject response, Context context)
            throws SDKNotInitializedException, JSONException {
        // has is checked first because getBoolean throws on an absent key; an absent flag and a
        // false flag both reset the correction.
        if (response.has("TimeAdjustmentRequired") && response.getBoolean("TimeAdjustmentRequired")) {
            CorrectionStore.enableCorrection(AppPreferences.getInstance(context));
            // Correction is enabled before SystemTimeUtc is read, so a missing timestamp throws
            // with correction already enabled.
            ServerTime.setTimeCorrection(JsonDateConverter.parseDate(response.getString("SystemTimeUtc")));
        } else {
            CorrectionStore.resetCorrection(AppPreferences.getInstance(context));
        }
    }

    private boolean applyTicketSelectionAddress(JSONObject response, Context context) throws JSONException {
        // isNull is true both for an absent key and for an explicit JSON null, so in either case
        // nothing is saved and false is returned.
        if (!response.isNull("TicketSelectionAddress")) {
            PurchaseDataStore.savePurchaseUrl(context, response.getString("TicketSelectionAddress"));
            return true;
        }
        return false;
    }

    private void applyTicketActivation(JSONObject response, Context context) throws JSONException {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        // Each key is optional; when one is absent, the matching setting is not written and its
        // earlier saved value stays.
        if (response.has("OnlineTicketActivation")) {
            boolean isOnline = response.getBoolean("OnlineTicketActivation");
            SdkConfig.saveOnlineActivation(appPreferences, isOnline);
        }
        if (response.has("TicketInstanceValidityTime")) {
            int time = response.getInt("TicketInstanceValidityTime");
            SdkConfig.saveInstanceValidityTime(appPreferences, time);
        }
    }

}
