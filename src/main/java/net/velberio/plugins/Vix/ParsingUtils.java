/*
 * Static helpers for ticket lists. One wraps each PurchasedTicket in a PlusTicket. The other
 * deduplicates purchases that share a positive sale id, keeping the one with the highest ticket
 * id.
 */
package net.velberio.plugins.Vix;

import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

import modules.ticketManagerModule.TicketData.PurchasedTicket;

class ParsingUtils {

    /**
     * A null list throws on iteration. Null elements are handed to the PlusTicket constructor as
     * they are.
     */
    static List<PlusTicket> parseTickets(List<PurchasedTicket> purchasedTickets) {
        List<PlusTicket> result = new ArrayList<>();
        for (PurchasedTicket purchasedTicket : purchasedTickets)
            result.add(new PlusTicket(purchasedTicket));
        return result;
    }

    /**
     * Null entries are dropped. Tickets with a sale id of zero or below are all kept in input
     * order, ahead of the deduplicated ones. Example: sale 7 with ticket ids 3 and 5 yields only
     * ticket 5; when the ids are equal, the first one seen stays.
     */
    static List<PurchasedTicket> getFilteredPurchasedTicketsBySaleId(List<PurchasedTicket> purchasedTickets) {
        List<PurchasedTicket> filteredTickets = new ArrayList<>();
        LongSparseArray<PurchasedTicket> ticketsBySaleId = new LongSparseArray<>();
        for (PurchasedTicket purchasedTicket : purchasedTickets) {
            if (purchasedTicket != null) {
                long saleId = purchasedTicket.getSaleId();
                if (saleId > 0) {
                    PurchasedTicket insertedTicket = ticketsBySaleId.get(saleId);
                    if (insertedTicket == null)
                        ticketsBySaleId.put(saleId, purchasedTicket);
                    else {
                        long insertedTicketId = insertedTicket.getTicketId();
                        long currentTicketId = purchasedTicket.getTicketId();
                        if (currentTicketId > insertedTicketId) {
                            ticketsBySaleId.delete(saleId);
                            ticketsBySaleId.put(saleId, purchasedTicket);
                        }
                    }

                } else {
                    filteredTickets.add(purchasedTicket);
                }
            }
        }

        // LongSparseArray iterates in ascending key order, so the kept tickets are appended sorted
        // by sale id.
        for (int i = 0; i < ticketsBySaleId.size(); i++) {
            filteredTickets.add(ticketsBySaleId.valueAt(i));
        }

        return filteredTickets;
    }

}
