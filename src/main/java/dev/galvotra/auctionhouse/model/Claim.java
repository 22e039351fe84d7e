package dev.galvotra.auctionhouse.model;

import java.util.UUID;

/**
 * An item owed to a player, waiting to be collected.
 *
 * <p>Equality is by database id only.</p>
 *
 * @param id        database id
 * @param ownerId   player the item is owed to
 * @param itemBytes the serialized {@link org.bukkit.inventory.ItemStack}
 * @param reason    why the item is sitting in claims
 * @param listingId the listing it came from
 * @param createdAt unix millis when the claim was created
 */
public record Claim(
        long id,
        UUID ownerId,
        byte[] itemBytes,
        ClaimReason reason,
        long listingId,
        long createdAt
) {

    @Override
    public boolean equals(final Object other) {
        // Records compare array components by reference, so equality rests on the id alone. Claims
        // with the same id are equal whatever their other fields.
        return other instanceof Claim claim && claim.id == this.id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.id);
    }
}
