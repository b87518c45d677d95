/*
 * Carries one locally activated ticket's identifier, position and dates through plain getters and
 * setters with no checks. PurchasedTicketsPayload reads it to build the upload, leaving out
 * coordinates equal to zero and dates that are null.
 */
package modules.ticketManagerModule.TicketData;

public class PurchasedTicketInfo {
    /**
     * Both coordinates default to 0 until set, and the payload builder treats 0 as no position
     * recorded.
     */
    private double latitude;
    private double longitude;
    /**
     * Always sent in the upload whatever its value, unlike the other fields.
     */
    private long purchasedTicketId;
    /**
     * Dates are kept as strings and converted only when the payload is built, by
     * JsonDateConverter.formatDate; null means the date is left out of the upload.
     */
    private String activatedDate;
    private String expiredDate;
    private String singleRideActivationDate;

    /**
     * Purchased ticket identifier
     */
    public long getPurchasedTicketId() {
        return purchasedTicketId;
    }

    /**
     * Purchased ticket identifier
     */
    public void setPurchasedTicketId(long purchasedTicketId) {
        this.purchasedTicketId = purchasedTicketId;
    }

    /**
     * Ticket longitude
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Ticket longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Ticket latitude
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Ticket latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Activated date
     */
    public void setActivatedDate(String activatedDate) {
        this.activatedDate = activatedDate;
    }

    /**
     * Expire date
     */
    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    /**
     * Single ride activation date
     */
    public void setSingleRideActivationDate(String singleRideActivationDate) {
        this.singleRideActivationDate = singleRideActivationDate;
    }

    /**
     * Activated date
     */
    public String getActivatedDate() {
        return activatedDate;
    }

    /**
     * Expire date
     */
    public String getExpiredDate() {
        return expiredDate;
    }

    /**
     * Single ride activation date
     */
    public String getSingleRideActivationDate() {
        return singleRideActivationDate;
    }
}
