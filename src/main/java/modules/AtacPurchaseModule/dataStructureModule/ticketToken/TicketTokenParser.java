/*
 * Turns the token response into Bundle entries for TicketPurchaseRequest. parse reads TicketToken
 * and Price, then parseTicket reads the ticket fields from the same top-level object. It returns 0
 * on success, or 2 after storing a ParserException under "exception". Any missing or mistyped
 * required key lands in that failure path.
 */
package modules.AtacPurchaseModule.dataStructureModule.ticketToken;

import android.content.Context;
import android.os.Bundle;

import core.communication.DownloadUtils;

import core.util.JsonDateConverter;
import core.util.Logger;

import exceptions.ParserException;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketTokenParser extends DownloadUtils.Parser {

    protected Context context;

    private OrderedTicket parseTicket(JSONObject ticketJson) throws JSONException {
        OrderedTicket ticket = new OrderedTicket();

        // getString and getInt throw JSONException for a missing or mistyped key, which turns the
        // whole parse into code 2.
        ticket.setTicketTypeName(ticketJson.getString("TicketTypeName"));
        ticket.setTicketTypeDesc(ticketJson.getString("TicketTypeDescription"));
        ticket.setCategoryName(ticketJson.getString("CategoryName"));
        ticket.setZoneName(ticketJson.getString("ZoneName"));
        ticket.setPrice(ticketJson.getInt("Price"));
        // isNull is true both for a JSON null and for an absent key, so either gives 0 instead of
        // a parse failure.
        ticket.setStartDateTime(ticketJson.isNull("StartDateTime") ? 0 :JsonDateConverter.parseDate(ticketJson.getString("StartDateTime")));
        ticket.setEndDateTime(ticketJson.isNull("EndDateTime") ? 0 : JsonDateConverter.parseDate(ticketJson.getString("EndDateTime")));

        //these can be null values
        ticket.setPeriodOfValidity( ticketJson.isNull("PeriodOfValidity") ? 0 : ticketJson.getInt("PeriodOfValidity") );
        ticket.setTimeOfValidity(  ticketJson.isNull("TimeOfValidity") ? 0 : ticketJson.getInt("TimeOfValidity"));
        ticket.setExpirationDays( ticketJson.isNull("ExpirationDays") ? 0 : ticketJson.getInt("ExpirationDays"));
        ticket.setPersonalized( ticketJson.isNull("IsPersonalized") ? false : ticketJson.getBoolean("IsPersonalized"));
        return ticket;
    }

    @Override
    public int parse(Context context, JSONObject js, Bundle bnd) {
        this.context = context;

        Logger.info(js.toString());

        int code;
        try {

            String ticketToken = js.getString("TicketToken");
            int price = js.getInt("Price");

            // These are put before parseTicket runs, so a later failure leaves them in the bundle
            // beside "exception".
            bnd.putString("ticketToken",ticketToken);
            bnd.putInt("purchasedTicketPrice",price);

            //parse ticket
            OrderedTicket orderedTicket = parseTicket(js);
            bnd.putSerializable("orderedTicket",orderedTicket);
            code = 0;
        }
        catch (JSONException ex) {
            bnd.putSerializable("exception", new ParserException(ex.getMessage()));
            // 2 marks a parse failure; the message of the JSONException is kept inside the
            // ParserException.
            code = 2;
        }
        return code;
    }
}
