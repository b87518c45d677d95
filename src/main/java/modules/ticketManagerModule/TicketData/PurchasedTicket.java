/*
 * Holds one purchased ticket: its state, prices, dates, names, a JSON list of fields and opaque
 * server data. The same package fills it through the protected setters. Two tickets are equal when
 * their ticketId matches. The signing methods check the state and activation time, turn fieldsJson
 * into Field objects, and pass them with serverData and the ticket to QrCodeGenerator. The
 * single-ride variant also stamps the first single-ride activation with server time, stores it in
 * TicketDatabase and starts an upload of activated tickets through APIProvider. The Handler
 * overloads return the same string and also report success or the exception to a HandlerMessenger.
 */
package modules.ticketManagerModule.TicketData;

import android.os.Handler;

import core.TicketDatabase;
import core.util.MessageFactory;

import exceptions.NoPrivateKeyException;
import exceptions.SDKNotInitializedException;
import exceptions.TicketCanNotBeSignedException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import modules.serverTimeCorrectionModule.ServerTime;
import modules.ticketManagerModule.QrCodeGenerator;
import modules.ticketManagerModule.TicketStore;

import garvovia.vixtechnology.com.vixmticketingsdk.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.APIProvider;
import sdk.APIResponse;
import sdk.HandlerMessenger;

public class PurchasedTicket implements Serializable {

    /**
     * The no-argument constructor starts this at INACTIVE.
     */
    private TicketStateEnum ticketState;
    private TransferStateEnum transferState;

    private String concessionName;
    private int concessionId;

    private int price;
    private String currency;
    private long ticketId;
    private int ticketTypeId;
    private String ticketTypeName;
    private String ticketToken;
    private long saleId;
    /**
     * A JSON array of objects with "Id" and "Value" keys. Only parseFields reads it.
     */
    private String fieldsJson;
    /**
     * Passed as-is to QrCodeGenerator alongside the parsed fields.
     */
    private String serverData;

    /**
     * Null until activateSingleRide runs. Once set, isSingleRideActive returns true and later
     * single-ride signing reuses it instead of stamping a new time.
     */
    private Date singleRideActivationDate;
    private boolean singleMetroRide;

    private boolean personalized;
    private Date purchaseDate;
    private Date activationTime;
    private Date expireDate;
    private String zoneName;
    private String routeName;
    private Date startDate;
    private Date endDate;
    private int periodOfValidity;
    private int timeOfValidity;
    private String ticketTypeDescription;
    private int expirationDays;

    public PurchasedTicket(TicketStateEnum ticketState) {
        this.ticketState = ticketState;
    }

    public PurchasedTicket() {
        this(TicketStateEnum.INACTIVE);
    }


    /**
     * Order matters. The server time is read once and used for both the database row of this
     * ticketId and the in-memory date, and the upload starts only after both are set. If getting
     * the database throws, nothing is stored and the date stays null.
     */
    private void activateSingleRide() throws SDKNotInitializedException {
        long serverTime = ServerTime.getServerTime(0);
        TicketDatabase database = TicketDatabase.getInstance(APIProvider.getContext());
        TicketStore.updateSingleRideActivationDate(database, serverTime, ticketId);
        singleRideActivationDate = new Date(serverTime);
        APIProvider.uploadActivatedTickets(null);
    }

    /**
     * Returns null when no field JSON is set. If the JSON is malformed, the exception is printed
     * and the fields read before the failing element are still returned, so the list can be
     * partial or empty.
     */
    protected List<Field> parseFields() {
        if (fieldsJson == null) {
            return null;
        }
        List<Field> fields = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(fieldsJson);
            for (int i = 0; i < array.length(); i++) {
                JSONObject fieldJson = array.getJSONObject(i);
                // A missing or non-integer "Id" throws to the outer catch, which ends parsing for
                // all later elements.
                int id = fieldJson.getInt("Id");

                try {
                    // getLong also accepts numeric strings, so those become numeric fields. Any
                    // other Value becomes a string field, and a missing Value becomes "".
                    long value = fieldJson.getLong("Value");
                    Field field = new Field(id, value);
                    fields.add(field);
                } catch (JSONException e) {
                    String value = fieldJson.optString("Value");
                    Field field = new Field(id, value);
                    fields.add(field);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fields;
    }

    protected void setTicketTypeId(int ticketTypeId) {
        this.ticketTypeId = ticketTypeId;
    }

    protected void setTicketId(long ticketId) {
        this.ticketId = ticketId;
    }

    protected void setTicketToken(String ticketToken) {
        this.ticketToken = ticketToken;
    }

    protected void setSingleRideActivationDate(Date singleRideActivationDate) {
        this.singleRideActivationDate = singleRideActivationDate;
    }

    protected void setTicketState(TicketStateEnum ticketState) {
        this.ticketState = ticketState;
    }

    protected void setTransferState(TransferStateEnum transferState) {
        this.transferState = transferState;
    }

    protected void setSingleMetroRide(boolean singleMetroRide) {
        this.singleMetroRide = singleMetroRide;
    }

    protected String getServerData() {
        return serverData;
    }

    protected void setConcessionId(int concessionId) {
        this.concessionId = concessionId;
    }

    protected void setSaleId(long saleId) {
        this.saleId = saleId;
    }

    protected void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    protected void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    protected void setPersonalized(boolean personalized) {
        this.personalized = personalized;
    }

    protected void setPeriodOfValidity(int periodOfValidity) {
        this.periodOfValidity = periodOfValidity;
    }

    protected void setTicketTypeName(String ticketTypeName) {
        this.ticketTypeName = ticketTypeName;
    }

    protected void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    protected void setTimeOfValidity(int timeOfValidity) {
        this.timeOfValidity = timeOfValidity;
    }

    protected void setTicketTypeDescription(String ticketTypeDescription) {
        this.ticketTypeDescription = ticketTypeDescription;
    }

    protected void setActivationTime(Date activationTime) {
        this.activationTime = activationTime;
    }

    protected void setPrice(int price) {
        this.price = price;
    }

    protected void setCurrency(String currency) {
        this.currency = currency;
    }

    protected void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj != null && obj instanceof PurchasedTicket) {
            // Only ticketId is compared, so copies of one ticket with different states or dates
            // count as equal.
            return ((PurchasedTicket) obj).getTicketId() == ticketId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits the same way Long.hashCode does, which keeps it
        // consistent with the ticketId-only equals.
        return (int) (ticketId ^ (ticketId >>> 32));
    }

    protected void setExpirationDays(int expirationDays) {
        this.expirationDays = expirationDays;
    }

    protected void setConcessionName(String concessionName) {
        this.concessionName = concessionName;
    }

    protected void setPurchaseDate(Date purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    protected void setZoneName(String zoneName) {this.zoneName = zoneName;}

    public Date getActivationTime() {
        return activationTime;
    }

    /**
     * Returns the same value as getActivationTime.
     */
    public Date getActivationTimeForQR() {
        return activationTime;
    }

    public String getAreaName() {
        // The literal text "null" is treated the same as a missing name. The route wins over the
        // zone, and an empty string is returned rather than null when neither is usable.
        if (routeName != null && !routeName.equals("null")) {
            return routeName;
        } else if(zoneName != null && !zoneName.equals("null")){
            return zoneName;
        } else {
            return "";
        }
    }

    public int getConcessionID() {
        return concessionId;
    }

    public String getConcessionName() {
        return concessionName;
    }

    public String getCurrency() {
        return currency;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getExpirationDays() {
        return expirationDays;
    }

    /**
     * Three sources are tried in turn: an explicit expireDate, then purchaseDate plus
     * expirationDays calendar days, then endDate, which may itself be null. Example: a purchase at
     * 10:00 with expirationDays 3 expires at 10:00 three days later. A non-zero expirationDays
     * needs purchaseDate to be set.
     */
    public Date getExpireDate() {
        if (expireDate != null) {
            return expireDate;
        } else {
            if (getExpirationDays() != 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(getPurchaseDate().getTime());
                cal.add(Calendar.DAY_OF_YEAR, getExpirationDays());
                long expireTimestamp = cal.getTimeInMillis();
                return new Date(expireTimestamp);
            }
            return getEndDate();
        }
    }

    public int getPeriodOfValidity() {
        return periodOfValidity;
    }

    /**
     * The int price is widened to double, with no scaling.
     */
    public double getPrice() {
        return price;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public String getRouteName() {
        return routeName;
    }

    public long getSaleId() {
        return saleId;
    }

    public String getSignedTicketData() throws NoPrivateKeyException, SDKNotInitializedException, TicketCanNotBeSignedException, IOException {
        // INACTIVE and never activated tickets are refused, so activated ACTIVE and EXPIRED ones are signed.
        if (getTicketState() == TicketStateEnum.INACTIVE || getActivationTime() == null) {
            throw new TicketCanNotBeSignedException(getTicketState());
        }
        // parseFields can return null here when no field JSON was set.
        return QrCodeGenerator.generateQrCode(parseFields(), getServerData(), this, APIProvider.getContext());
    }

    /**
     * Reports the outcome under the request code REQUEST_GET_SIGNED_TICKET_DATA and returns null
     * when signing fails.
     */
    public String getSignedTicketData(Handler handler) {
        HandlerMessenger messenger = new HandlerMessenger(handler);
        try {
            String signedTicketData = getSignedTicketData();
            // The success message goes out before the signed string is returned to the caller.
            messenger.send(MessageFactory.okMessage(APIResponse.REQUEST_GET_SIGNED_TICKET_DATA, APIProvider.getContext(), R.string.ticket_signed));
            return signedTicketData;
        } catch (SDKNotInitializedException e) {
            messenger.send(MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_SIGNED_TICKET_DATA, e));
        } catch (NoPrivateKeyException e) {
            messenger.send(MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_SIGNED_TICKET_DATA, e));
        } catch (TicketCanNotBeSignedException e) {
            messenger.send(MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_SIGNED_TICKET_DATA, e));
        } catch (IOException e) {
            messenger.send(MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_SIGNED_TICKET_DATA, e));
        }
        return null;
    }

    /**
     * The checks run in order: state and activation time first, then the metro flag, and only
     * after both pass is the single ride stamped. Repeat calls keep the first stamp because
     * activation happens only while the date is null.
     */
    public String getSignedTicketDataForSingleRide() throws NoPrivateKeyException, SDKNotInitializedException, TicketCanNotBeSignedException, IOException {
        if (getTicketState() == TicketStateEnum.INACTIVE || getActivationTime() == null) {
            throw new TicketCanNotBeSignedException(getTicketState());
        } else if (!isSingleMetroRide()) {
            throw new TicketCanNotBeSignedException("not for metro");
        }
        if (getSingleRideActivationDate() == null) {
            // The activation is persisted and uploaded before the QR code is built, so a failure
            // in QrCodeGenerator still leaves the single ride marked as activated.
            activateSingleRide();
        }
        return QrCodeGenerator.generateQrCode(parseFields(), getServerData(), this, APIProvider.getContext());
    }

    /**
     * Reports the outcome under the request code REQUEST_GET_SIGNED_TICKET_DATA_FOR_SINGLE_RIDE and
     * returns null when signing fails.
     */
    public String getSignedTicketDataForSingleRide(Handler handler) {
        HandlerMessenger messenger = new HandlerMessenger(handler);
        try {
            // Runs the single-ride signing above, so a successful call may also stamp and upload
            // the single-ride activation.
            String signedTicketData = getSignedTicketDataForSingleRide();
            messenger.send(MessageFactory.okMessage(APIResponse.REQUEST_GET_SIGNED_TICKET_DATA_FOR_SINGLE_RIDE, APIProvider.getContext(), R.string.ticket_signed));
            return signedTicketData;
        } catch (SDKNotInitializedException e) {
            messenger.send(MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_SIGNED_TICKET_DATA_FOR_SINGLE_RIDE, e));
        } catch (NoPrivateKeyException e) {
            messenger.send(MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_SIGNED_TICKET_DATA_FOR_SINGLE_RIDE, e));
        } catch (TicketCanNotBeSignedException e) {
            messenger.send(MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_SIGNED_TICKET_DATA_FOR_SINGLE_RIDE, e));
        } catch (IOException e) {
            messenger.send(MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_SIGNED_TICKET_DATA_FOR_SINGLE_RIDE, e));
        }
        return null;
    }

    public Date getSingleRideActivationDate() {
        return singleRideActivationDate;
    }

    /**
     * Returns the same value as getSingleRideActivationDate.
     */
    public Date getSingleRideActivationDateForQR() {
        return singleRideActivationDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public long getTicketId() {
        return ticketId;
    }

    public double getTicketPriceDouble() {
        // getPrice returns a double, so this divides in floating point. Example: a price of 250
        // gives 2.5.
        return getPrice() / 100;
    }

    public TicketStateEnum getTicketState() {
        return ticketState;
    }

    public String getTicketToken() {
        return ticketToken;
    }

    public String getTicketTypeDescription() {
        return ticketTypeDescription;
    }

    public int getTicketTypeId() {
        return ticketTypeId;
    }

    public String getTicketTypeName() {
        return ticketTypeName;
    }

    public int getTimeOfValidity() {
        return timeOfValidity;
    }

    public TransferStateEnum getTransferState() {
        return transferState;
    }

    public String getZoneName() { return zoneName; }

    protected void setFieldsJson(String fieldsJson) {
        this.fieldsJson = fieldsJson;
    }

    protected void setServerData(String serverData) {
        this.serverData = serverData;
    }

    public boolean isActive() {
        // Any state other than EXPIRED or INACTIVE counts, so ACTIVE and a null state both return
        // true.
        return !(ticketState == TicketStateEnum.EXPIRED || ticketState == TicketStateEnum.INACTIVE);
    }

    public boolean isPersonalized() {
        return personalized;
    }

    public boolean isSingleMetroRide() {
        return singleMetroRide;
    }

    public boolean isSingleRideActive() {
        return getSingleRideActivationDate() != null;
    }

    /**
     * TicketStateUtils.findTicketStateById maps stored numbers back to these constants through
     * stateId.
     */
    public enum TicketStateEnum {
        INACTIVE(0),
        ACTIVE(1),
        EXPIRED(2);

        int stateId;

        TicketStateEnum(int id) {
            this.stateId = id;
        }

        public int getStateId() {
            return stateId;
        }
    }

    /**
     * TicketStateUtils.findTransferStateById maps stored numbers back to these constants through
     * stateId.
     */
    public enum TransferStateEnum {
        ORIGINAL(0),
        CLONE(1);

        int stateId;

        TransferStateEnum(int id) {
            this.stateId = id;
        }

        public int getStateId() {
            return stateId;
        }
    }

}
