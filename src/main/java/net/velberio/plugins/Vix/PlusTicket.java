/*
 * Copies a PurchasedTicket into a flat object of public fields. Each Date becomes epoch
 * milliseconds, or 0 when the source date is null. isExpired is derived from the ticket state, the
 * price is clamped to be no lower than zero, and categoryName, fieldsArray and synced are always
 * set to empty strings. The static counters and key characters are shared by every instance and by
 * decodeString.
 */
package net.velberio.plugins.Vix;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import modules.ticketManagerModule.TicketData.PurchasedTicket;

import cipher.PairCipher;

public class PlusTicket {

    public Integer periodOfValidity;
    public Integer timeOfValidity;
    public String zoneName;
    public String categoryName;
    public String ticketTypeName;
    public String ticketTypeDescription;
    public long startDateTime;
    public long endDateTime;
    public String routeName;
    public String fieldsArray;
    public long expireDate;
    public String ticketState;
    public Boolean isActive;
    public Boolean isExpired;
    public long ticketId;
    public long activatedDate;
    public Integer expirationDays;
    public String concessionName;
    public long purchaseDate;
    public String ticketToken;
    public long saleId;
    public String synced;
    public Double ticketPrice;
    public String ticketCurrency;
    public boolean  isSingleMetroRide;
    public long   singleRideActivationDate;
    public  boolean isSingleMetroRideActivated;
    public boolean  isPersonalized;

    /**
     * Leaves every field at its Java default: null for the boxed and String fields, and 0 or false
     * for the primitives.
     */
    public PlusTicket() {
    }

    public PlusTicket(PurchasedTicket ticket) {
        SimpleDateFormat sdf=new SimpleDateFormat(((String)decodeString(new char[]{}).intern()));
        sdf.setTimeZone(TimeZone.getDefault());
        this.periodOfValidity = ticket.getPeriodOfValidity();
        this.timeOfValidity = ticket.getTimeOfValidity();
        this.zoneName = ticket.getZoneName();
        this.categoryName = "";
        this.ticketTypeName = ticket.getTicketTypeName();
        this.ticketTypeDescription = ticket.getTicketTypeDescription();

        // purchaseDate stays 0 when the ticket has no purchase date, so 0 means "absent" rather
        // than the epoch.
        long purchaseTime = 0;
        if (ticket.getPurchaseDate() != null) {
            int step = decodeIndex + 93;
            decodeState = step % 128;
            purchaseTime = ticket.getPurchaseDate().getTime();
            if (step % 2 != 0) {
                // throws NullPointerException
                int length = ((Object[]) null).length;
            }
        }
        this.purchaseDate = purchaseTime;

        long startTime = 0;
        if (ticket.getStartDate() != null) {
            int step = decodeState + 55;
            decodeIndex = step % 128;
            startTime = ticket.getStartDate().getTime();
            if (step % 2 == 0) {
                // throws NullPointerException
                int length = ((Object[]) null).length;
            }
        }
        this.startDateTime = startTime;
        // End, expiry and activation dates follow the same rule: null becomes 0.
        this.endDateTime = ticket.getEndDate()!=null?ticket.getEndDate().getTime():0;
        this.routeName = ticket.getRouteName();

        this.fieldsArray = "";
        this.expireDate = ticket.getExpireDate()!=null?ticket.getExpireDate().getTime():0;
        // Stores the enum constant's name. getTicketState() must be non-null here, because name()
        // on null throws a NullPointerException.
        this.ticketState = ticket.getTicketState().name();
        this.isActive = ticket.isActive();
        // isExpired is true only for the EXPIRED state. isActive is copied as reported and is not
        // checked against the state.
        boolean expired = false;
        if (ticket.getTicketState() == PurchasedTicket.TicketStateEnum.EXPIRED) {
            int step = decodeIndex + 45;
            decodeState = step % 128;
            expired = true;
        }
        this.isExpired = expired;
        this.ticketId = ticket.getTicketId();

        this.activatedDate = ticket.getActivationTime()!=null?ticket.getActivationTime().getTime():0;
        this.expirationDays = ticket.getExpirationDays();
        this.concessionName = ticket.getConcessionName();
        this.ticketToken = ticket.getTicketToken();
        this.saleId = ticket.getSaleId();
        this.synced = "";
        // tPrice is unboxed by the comparison, so a null price throws. A negative value or NaN
        // fails the > 0.0 test and becomes 0.0; for example, -1.5 is stored as 0.0.
        Double tPrice = ticket.getPrice();
        this.ticketPrice = tPrice>0.0?tPrice:0.0;
        this.ticketCurrency = ticket.getCurrency();
        this.isSingleMetroRide = ticket.isSingleMetroRide();
        // singleRideActivationDate is 0 without an activation date, and isSingleMetroRideActivated
        // is true exactly when that date is present.
        long singleRideTime = 0;
        if (ticket.getSingleRideActivationDate() != null) {
            singleRideTime = ticket.getSingleRideActivationDate().getTime();
        } else {
            int step = decodeIndex + 101;
            decodeState = step % 128;
        }
        this.singleRideActivationDate = singleRideTime;
        this.isSingleMetroRideActivated = ticket.getSingleRideActivationDate()!=null;
        this.isPersonalized = ticket.isPersonalized();
    }

    /**
     * These counters are static, so every call to decodeString and every constructor shares and
     * mutates them.
     */
    private static int decodeState = 0;
    private static int decodeIndex = 1;
    private static char keyPartOne = '\u8160';
    private static char keyPartTwo = '\u74a5';
    private static char keyPartThree = '\uaf7d';
    private static char keyPartFour = '\u2003';

    // Decodes an encoded string constant in pairs of characters; the first decoded character holds the length
    private static String decodeString(char[] msgBuff) {
        int i = decodeIndex + 83;
        decodeState = i % 128;

        boolean isUsable = (i % 2) != 0;

        char[] chars = new char[msgBuff.length];
        char[] data = new char[(isUsable ? 5 : 2)];
        for (int pos = isUsable ? 1 : 0; pos < msgBuff.length; pos += 2) {
            int step = decodeState + 117;
            decodeIndex = step % 128;
            int next = pos + 1;

            data[0] = msgBuff[pos];
            data[1] = msgBuff[next];

            PairCipher.decipher(data, keyPartOne, keyPartFour, keyPartTwo, keyPartThree);

            chars[pos] = data[0];
            chars[next] = data[1];

            int counter = decodeIndex + 83;
            decodeState = counter % 128;
        }

        char length = chars[0];
        return new String(chars, 1, length);
    }
}
