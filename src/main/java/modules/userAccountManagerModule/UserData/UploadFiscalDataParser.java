/*
 * Accepts the upload response by logging it and returning 0; no field is read, so code 2 with a
 * ParserException occurs only if logging itself throws.
 */
package modules.userAccountManagerModule.UserData;

import android.content.Context;
import android.os.Bundle;

import core.communication.DownloadUtils;
import core.util.Logger;

import exceptions.ParserException;

import org.json.JSONObject;

public class UploadFiscalDataParser extends DownloadUtils.Parser {
    @Override
    public int parse(Context context, JSONObject jsonObject, Bundle extras) {
        try {

            Logger.info(jsonObject.toString());

            return 0;
        } catch (Exception e) {
            extras.putSerializable("exception", new ParserException(e.getMessage()));
            return 2;
        }
    }
}
