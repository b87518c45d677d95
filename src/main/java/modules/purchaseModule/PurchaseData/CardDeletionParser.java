/*
 * Treats a card deletion response as success without reading any field. It only logs the body and
 * returns 0, or returns 2 with a ParserException under "exception" if logging throws.
 */
package modules.purchaseModule.PurchaseData;

import android.content.Context;
import android.os.Bundle;

import core.communication.DownloadUtils;
import core.util.Logger;

import exceptions.ParserException;

import org.json.JSONObject;

public class CardDeletionParser extends DownloadUtils.Parser {

    @Override
    public int parse(Context context, JSONObject response, Bundle bundle) {
        try {
            Logger.info(response.toString());
        } catch (Exception e) {
            bundle.putSerializable("exception", new ParserException(e.getMessage()));
            return 2;
        }

        return 0;
    }
}
