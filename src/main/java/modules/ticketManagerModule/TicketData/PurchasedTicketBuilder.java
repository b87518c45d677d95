/*
 * Fills an existing PurchasedTicket through chained calls: setTicket supplies the instance, each
 * with method forwards one value to the matching setter and returns the builder, and build hands
 * back that same instance. setTicket must be called first, because the builder never creates a
 * ticket itself and every with method writes through the field. Values go straight into the
 * caller's object, so they are visible through any other reference to it even before build is
 * called.
 */
package modules.ticketManagerModule.TicketData;

import java.util.Date;

public class PurchasedTicketBuilder {
    /**
     * Null until setTicket is called; every with method writes into it and build returns it
     * unchanged.
     */
    private PurchasedTicket ticket;

    /**
     * Returns the object given to setTicket, not a copy, or null if setTicket was never called.
     */
    public PurchasedTicket build(){ return ticket; }

    /**
     * Each with method returns this so calls can be chained in any order; a later call for the
     * same value overwrites the earlier one.
     */
    public PurchasedTicketBuilder withTicketTypeId(int ticketTypeId){
        ticket.setTicketTypeId(ticketTypeId);
        return this;
    }

    /**
     * Stored through setTicketId, so the ticket exposes this value under that name.
     */
    public PurchasedTicketBuilder withPurchasedTicketId(long purchasedTicketId){
        ticket.setTicketId(purchasedTicketId);
        return this;
    }

    public PurchasedTicketBuilder withRouteName(String routeName){
        ticket.setRouteName(routeName);
        return this;
    }

    public PurchasedTicketBuilder withStartDate(Date startDate){
        ticket.setStartDate(startDate);
        return this;
    }

    public PurchasedTicketBuilder withTicketState(PurchasedTicket.TicketStateEnum ticketState){
        ticket.setTicketState(ticketState);
        return this;
    }

    public PurchasedTicketBuilder withTransferState(PurchasedTicket.TransferStateEnum transferState){
        ticket.setTransferState(transferState);
        return this;
    }

    public PurchasedTicketBuilder withPersonalized(boolean isPersonalized){
        ticket.setPersonalized(isPersonalized);
        return this;
    }

    /**
     * Replaces the target; later with calls change the new ticket and leave the earlier one as it
     * was.
     */
    public void setTicket(PurchasedTicket ticket) {
        this.ticket = ticket;
    }

    public PurchasedTicketBuilder withConcessionId(int concessionId) {
        ticket.setConcessionId(concessionId);
        return this;
    }

    public PurchasedTicketBuilder withSaleId(long saleId){
        ticket.setSaleId(saleId);
        return this;
    }

    public PurchasedTicketBuilder withZoneName(String zoneName){
        ticket.setZoneName(zoneName);
        return this;
    }

    public PurchasedTicketBuilder withEndDate(Date endDate){
        ticket.setEndDate(endDate);
        return this;
    }

    public PurchasedTicketBuilder withSingleMetroRide(boolean singleMetroRide){
        ticket.setSingleMetroRide(singleMetroRide);
        return this;
    }

    /**
     * The value goes to setActivationTime, a different name from this method's.
     */
    public PurchasedTicketBuilder withActivatedDate(Date activatedDate){
        ticket.setActivationTime(activatedDate);
        return this;
    }

    public PurchasedTicketBuilder withTicketTypeName(String ticketTypeName){
        ticket.setTicketTypeName(ticketTypeName);
        return this;
    }

    public PurchasedTicketBuilder withPrice(int price){
        ticket.setPrice(price);
        return this;
    }

    /**
     * The value goes to setExpireDate.
     */
    public PurchasedTicketBuilder withExpiredDate(Date expiredDate){
        ticket.setExpireDate(expiredDate);
        return this;
    }

    public PurchasedTicketBuilder withCurrency(String currency){
        ticket.setCurrency(currency);
        return this;
    }

    public PurchasedTicketBuilder withPeriodOfValidity(int periodOfValidity){
        ticket.setPeriodOfValidity(periodOfValidity);
        return this;
    }

    /**
     * The value goes to setPurchaseDate.
     */
    public PurchasedTicketBuilder withPurchasedDate(Date purchasedDate){
        ticket.setPurchaseDate(purchasedDate);
        return this;
    }

    public PurchasedTicketBuilder withConcessionName(String concessionName){
        ticket.setConcessionName(concessionName);
        return this;
    }

    public PurchasedTicketBuilder withTimeOfValidity(int timeOfValidity){
        ticket.setTimeOfValidity(timeOfValidity);
        return this;
    }

    public PurchasedTicketBuilder withSingleRideActivationDate(Date singleRideActivationDate){
        ticket.setSingleRideActivationDate(singleRideActivationDate);
        return this;
    }

    public PurchasedTicketBuilder withTicketToken(String ticketToken){
        ticket.setTicketToken(ticketToken);
        return this;
    }

    public PurchasedTicketBuilder withExpirationDays(int ecpirationDays){
        ticket.setExpirationDays(ecpirationDays);
        return this;
    }

    /**
     * Stores the string through setFieldsJson as is, without parsing it.
     */
    public PurchasedTicketBuilder withFields(String fields){
        ticket.setFieldsJson(fields);
        return this;
    }

    public PurchasedTicketBuilder withServerData(String serverData){
        ticket.setServerData(serverData);
        return this;
    }

    public PurchasedTicketBuilder withTicketTypeDescription(String ticketTypeDescription){
        ticket.setTicketTypeDescription(ticketTypeDescription);
        return this;
    }
}
