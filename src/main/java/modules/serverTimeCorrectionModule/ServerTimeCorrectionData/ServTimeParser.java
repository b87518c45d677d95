/*
 * Turns the system-time JSON response into a timestamp for the request callback. The SystemTimeUtc
 * string goes through JsonDateConverter.parseDate and is stored as a long under "response"; if the
 * field is missing, a ParserException is stored under "exception" instead and the parse result
 * becomes 2.
 */
package modules.serverTimeCorrectionModule.ServerTimeCorrectionData;

import android.content.Context;
import android.os.Bundle;

import core.communication.DownloadUtils;
import core.util.JsonDateConverter;
import core.util.Logger;

import exceptions.ParserException;

import org.json.JSONException;
import org.json.JSONObject;

public class ServTimeParser extends DownloadUtils.Parser {

    // returns 0 when parsed, 2 on a parse error
    @Override
    public int parse(Context c, JSONObject response, Bundle data) {
        int result;
        try {
            Logger.info("sys time parser" + response.toString());
            result = 0;
            data.putSerializable("response", JsonDateConverter.parseDate(response.getString("SystemTimeUtc")).longValue());

        } catch (JSONException e1) {
            data.putSerializable("exception", new ParserException(e1.getMessage()));
            result = 2;
        }
        return result;


    }
}
