package dev.galvotra.auctionhouse.model;

import java.util.UUID;

/**
 * An immutable record of a completed sale, written to the transaction ledger.
 *
 * @param id             database id
 * @param listingId      id of the listing this came from
 * @param sellerId       seller's UUID
 * @param sellerName     seller's name at the time of sale
 * @param buyerId        buyer's UUID
 * @param buyerName      buyer's name at the time of sale
 * @param itemBytes      the serialized stack that changed hands
 * @param materialKey    material name
 * @param displayName    plain-text display name at time of sale
 * @param amount         stack size
 * @param price          total amount the buyer paid
 * @param tax            amount withheld as tax
 * @param sellerReceived amount the seller actually received
 * @param timestamp      unix millis when the sale completed
 */
public record MarketTransaction(
        long id,
        long listingId,
        UUID sellerId,
        String sellerName,
        UUID buyerId,
        String buyerName,
        byte[] itemBytes,
        String materialKey,
        String displayName,
        int amount,
        double price,
        double tax,
        double sellerReceived,
        long timestamp
) {

    @Override
    public boolean equals(final Object other) {
        // Equality is by id alone. Transactions built with id 0 before being written therefore all
        // equal one another, so avoid keying them in sets or maps until they are stored.
        return other instanceof MarketTransaction t && t.id == this.id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.id);
    }
}
