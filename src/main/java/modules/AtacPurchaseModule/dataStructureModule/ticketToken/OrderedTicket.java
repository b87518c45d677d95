/*
 * Holds the description of a purchased ticket, filled by TicketTokenParser and carried to the
 * caller in a Bundle under "orderedTicket". It only has getters and setters, with no checks.
 * Implementing Serializable is what lets it go through Bundle.putSerializable. Date fields hold
 * JsonDateConverter.parseDate results, and validity counts are plain ints. The parser stores 0, or
 * false for personalized, whenever the server sends null or omits a key, so callers cannot tell a
 * zero value from a missing one.
 */
package modules.AtacPurchaseModule.dataStructureModule.ticketToken;

import java.io.Serializable;

public class OrderedTicket implements Serializable {
    private String ticketTypeName;

    private String ticketTypeDesc;
    private String categoryName;
    private String zoneName;
    /**
     * Read from the same "Price" key as the bundle's "purchasedTicketPrice", so both always match.
     */
    private int price;

    /**
     * Value from JsonDateConverter.parseDate, or 0 when the JSON field is null or absent; the same
     * holds for endDateTime.
     */
    private long startDateTime;
    private long endDateTime;
    /**
     * This field and the next two fall back to 0 when the server gives no value.
     */
    private int periodOfValidity;
    private int timeOfValidity;
    private int expirationDays;
    /**
     * false both when the server says so and when it sends no value.
     */
    private boolean personalized;

    public String getTicketTypeName() {
        return ticketTypeName;
    }

    public String getTicketTypeDesc() {
        return ticketTypeDesc;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public long getStartDateTime() {
        return startDateTime;
    }

    public boolean isPersonalized() {
        return personalized;
    }

    public int getTimeOfValidity() {
        return timeOfValidity;
    }

    public long getEndDateTime() {
        return endDateTime;
    }

    public int getExpirationDays() {
        return expirationDays;
    }

    public int getPeriodOfValidity() {
        return periodOfValidity;
    }

    public int getPrice() {
        return price;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setEndDateTime(long endDateTime) {
        this.endDateTime = endDateTime;
    }

    public void setExpirationDays(int expirationDays) {
        this.expirationDays = expirationDays;
    }

    public void setPeriodOfValidity(int periodOfValidity) {
        this.periodOfValidity = periodOfValidity;
    }

    public void setPersonalized(boolean personalized) {
        this.personalized = personalized;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setStartDateTime(long startDateTime) {
        this.startDateTime = startDateTime;
    }

    public void setTicketTypeDesc(String ticketTypeDesc) {
        this.ticketTypeDesc = ticketTypeDesc;
    }

    public void setTicketTypeName(String ticketTypeName) {
        this.ticketTypeName = ticketTypeName;
    }

    public void setTimeOfValidity(int timeOfValidity) {
        this.timeOfValidity = timeOfValidity;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }
}
