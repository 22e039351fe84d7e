package dev.galvotra.auctionhouse.model;

import java.util.UUID;

/**
 * A single item offered for sale on the market.
 *
 * <p>The item is stored as a serialized {@link org.bukkit.inventory.ItemStack}
 * byte array. The cached {@code materialKey}, {@code displayName} and
 * {@code amount} let callers read those without deserializing the item.</p>
 *
 * <p>{@code expiresAt} of {@code 0} means the listing never expires.</p>
 *
 * @param id          database id
 * @param sellerId    seller's UUID
 * @param sellerName  seller's name at the time of listing
 * @param itemBytes   the serialized {@link org.bukkit.inventory.ItemStack}
 * @param materialKey material name, e.g. {@code DIAMOND_SWORD}
 * @param displayName plain-text display name
 * @param amount      stack size
 * @param price       asking price
 * @param category    category id
 * @param status      current status
 * @param createdAt   unix millis when listed
 * @param expiresAt   unix millis when it expires, or {@code 0} for never
 * @param buyerId     buyer's UUID once sold
 * @param buyerName   buyer's name once sold
 * @param soldAt      unix millis when it was sold
 */
public record Listing(
        long id,
        UUID sellerId,
        String sellerName,
        byte[] itemBytes,
        String materialKey,
        String displayName,
        int amount,
        double price,
        String category,
        ListingStatus status,
        long createdAt,
        long expiresAt,
        UUID buyerId,
        String buyerName,
        long soldAt
) {

    /**
     * @return {@code true} if this listing is still on sale
     */
    public boolean isActive() {
        return this.status == ListingStatus.ACTIVE;
    }

    /**
     * @return {@code true} when this listing has an expiry
     */
    public boolean expiresEver() {
        // Zero or any negative value means the listing never expires.
        return this.expiresAt > 0;
    }

    /**
     * @param now the current unix millis
     * @return {@code true} when this listing has expired at {@code now}
     */
    public boolean isExpiredAt(final long now) {
        // Expiry is inclusive: with expiresAt 1000, the listing counts as expired at now = 1000.
        return this.expiresEver() && this.expiresAt <= now;
    }

    /**
     * @param player the player's UUID
     * @return {@code true} when the player owns this listing
     */
    public boolean isSeller(final UUID player) {
        return this.sellerId.equals(player);
    }

    /**
     * @return the price divided across the stack, for display on price-per-item
     */
    public double unitPrice() {
        // A price of 64.0 for 16 items gives 4.0. With an amount of zero or less, the whole price
        // is returned instead of dividing by it.
        return this.amount <= 0 ? this.price : this.price / this.amount;
    }

    @Override
    public boolean equals(final Object other) {
        // Equality is by id alone, since the record's default would compare itemBytes by
        // reference.
        return other instanceof Listing listing && listing.id == this.id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.id);
    }

    @Override
    public String toString() {
        // itemBytes is left out of the text.
        return "Listing[id=" + this.id + ", seller=" + this.sellerName
                + ", item=" + this.materialKey + " x" + this.amount
                + ", price=" + this.price + ", status=" + this.status + "]";
    }
}
