/*
 * Handles the server's reply to the activated-ticket upload by only logging the JSON and returning
 * 0. If logging throws, it stores a ParserException under "exception" in the result bundle and
 * returns 2.
 */
package modules.ticketManagerModule.TicketData;

import android.content.Context;
import android.os.Bundle;

import core.communication.DownloadUtils;
import core.util.Logger;

import exceptions.ParserException;

import org.json.JSONObject;

public class ActivatedTicketsUploadParser extends DownloadUtils.Parser {
    @Override
    public int parse(Context context, JSONObject jsonObject, Bundle result) {
        try {
            Logger.info(jsonObject.toString());

            return 0;
        } catch (Exception e) {
            result.putSerializable("exception", new ParserException(e.getMessage()));
            return 2;
        }

    }
}
