/*
 * Static helpers that derive ticket expiry and state from validity rules and the corrected server
 * time from ServerTime. computeExpiry turns a validity period, a duration in minutes and an
 * optional fixed expiry into one timestamp. resolveTicketState and resolveInactiveState compare
 * such timestamps with server time. The find methods map stored numeric ids back to the enums on
 * PurchasedTicket.
 */
package modules.ticketManagerModule;

import core.util.Logger;

import exceptions.SDKNotInitializedException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import modules.serverTimeCorrectionModule.ServerTime;
import modules.ticketManagerModule.TicketData.PurchasedTicket;

public class TicketStateUtils {

    /**
     * Returns 0 when both periodOfValidity and timeOfValidity are zero or negative and no usable
     * expireTime applies.
     */
    public static long computeExpiry(int timeOfValidity, int periodOfValidity, Date expireTime) throws SDKNotInitializedException {
        long expireTimestamp = 0;
        long serverTime = ServerTime.getServerTime(0);

        if (periodOfValidity > 0) {
            // last two digits are days, the rest are months
            int daysToAdd = periodOfValidity % 100;
            int monthsToAdd = periodOfValidity / 100;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(serverTime);
            cal.add(Calendar.DAY_OF_YEAR, daysToAdd);
            cal.add(Calendar.MONTH, monthsToAdd);

            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            expireTimestamp = cal.getTimeInMillis();
            Logger.error("THIS TICKET WILL EXPIRE: " + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(expireTimestamp)));
        }
        else {
            Logger.error("period of validity is null");
        }

        if (timeOfValidity > 0) {
            // The minutes are added on top of the period expiry when there is one, otherwise on
            // top of server time. Example: period 0 and time 90 gives serverTime + 5,400,000 ms.
            expireTimestamp += (periodOfValidity > 0 ? 0 : serverTime) + timeOfValidity * 60L * 1000;
        }

        // A fixed expiry only shortens the result, and only while it is still in the future. This
        // check uses the device clock through new Date(), not server time.
        if(expireTime != null && expireTime.before(new Date(expireTimestamp)) && expireTime.after(new Date())){
            expireTimestamp = expireTime.getTime();
        }

        Logger.error("2THIS TICKET WILL EXPIRE: " + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(expireTimestamp)));

        return expireTimestamp;
    }

    public static PurchasedTicket.TicketStateEnum findTicketStateById(int id) {
        PurchasedTicket.TicketStateEnum[] values = PurchasedTicket.TicketStateEnum.values();
        for (PurchasedTicket.TicketStateEnum value : values) {
            if (value.getStateId() == id) {
                return value;
            }
        }
        // Returns null for an id that no constant has.
        return null;
    }

    public static PurchasedTicket.TicketStateEnum resolveTicketState(long expireTimestamp) throws SDKNotInitializedException {
        Date expireDate = new Date(expireTimestamp);
        Date currentTime = new Date(ServerTime.getServerTime(0));
        // A ticket expiring exactly at the current server time is still ACTIVE, because before is
        // strict.
        if (expireDate.before(currentTime)) {
            return PurchasedTicket.TicketStateEnum.EXPIRED;
        } else {
            return PurchasedTicket.TicketStateEnum.ACTIVE;
        }
    }

    public static PurchasedTicket.TicketStateEnum resolveInactiveState(long startTimestamp, int expirationDays) throws SDKNotInitializedException {
        // Zero means an unactivated ticket never expires, so it stays INACTIVE.
        if(expirationDays == 0) {
            return PurchasedTicket.TicketStateEnum.INACTIVE;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTimestamp);
        // Example: a start timestamp plus 30 calendar days. Once that point is strictly before
        // server time, the ticket becomes EXPIRED.
        cal.add(Calendar.DAY_OF_YEAR, expirationDays);
        long expireTimestamp = cal.getTimeInMillis();

        Date expireDate = new Date(expireTimestamp);
        Date currentTime = new Date(ServerTime.getServerTime(0));

        if (expireDate.before(currentTime)) {
            return PurchasedTicket.TicketStateEnum.EXPIRED;
        } else {
            return PurchasedTicket.TicketStateEnum.INACTIVE;
        }
    }

    public static PurchasedTicket.TransferStateEnum findTransferStateById(int id) {
        PurchasedTicket.TransferStateEnum[] values = PurchasedTicket.TransferStateEnum.values();
        for (PurchasedTicket.TransferStateEnum value : values) {
            if (value.getStateId() == id) {
                return value;
            }
        }

        // Returns null for an id that no constant has.
        return null;
    }
}
