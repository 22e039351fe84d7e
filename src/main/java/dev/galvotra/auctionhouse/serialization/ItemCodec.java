package dev.galvotra.auctionhouse.serialization;

import dev.galvotra.auctionhouse.platform.ServerPlatform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Chooses the serialization back-end for the running server and converts item
 * stacks to and from the storage format.
 *
 * <p>{@code ItemStack#serializeAsBytes()} is only available on Paper-based servers,
 * so the codec selects the writer once at startup and reads are dispatched by the
 * stored format tag.</p>
 */
public final class ItemCodec {

    private final boolean nativeBytes;

    public ItemCodec(ServerPlatform platform) {
        // The writer is fixed once here, but reads dispatch on the stored tag. Bukkit-format data
        // therefore stays readable after a server moves to Paper.
        this.nativeBytes = platform.hasNativeItemBytes();
    }

    /** Whether this instance writes the Paper-native format. */
    public boolean usesNativeFormat() {
        return nativeBytes;
    }

    /**
     * Serialises an item into the tagged storage format.
     *
     * @param item the item to serialise; must not be empty
     * @return the tagged bytes, ready for persistence
     */
    public byte[] serialize(ItemStack item) {
        // Null, air and non-positive amounts are rejected before writing, so stored data never
        // encodes an empty stack.
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            throw new IllegalArgumentException("Refusing to serialize an empty item stack");
        }
        return nativeBytes
                ? ItemSerializer.wrap(ItemSerializer.FORMAT_PAPER, item.serializeAsBytes())
                : ItemSerializer.wrap(ItemSerializer.FORMAT_BUKKIT, toBukkitBytes(item));
    }

    /**
     * Restores an item from tagged storage bytes, whatever format they were written in.
     *
     * @param data the tagged bytes
     * @return the decoded item
     * @throws ItemSerializer.ItemDeserializationException if the data cannot be
     *                                                     decoded on this server
     */
    public ItemStack deserialize(byte[] data) {
        ItemSerializer.Payload payload = ItemSerializer.unwrap(data);
        ItemStack item = switch (payload.format()) {
            case ItemSerializer.FORMAT_PAPER -> readNative(payload.bytes());
            case ItemSerializer.FORMAT_BUKKIT -> readBukkit(payload.bytes());
            default -> throw new ItemSerializer.ItemDeserializationException(
                    "Item data uses unsupported format version " + payload.format());
        };
        // The same emptiness rule is applied on read, so data that decodes to air or a zero amount
        // surfaces as an error rather than an item.
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            throw new ItemSerializer.ItemDeserializationException("Item data decoded to an empty stack");
        }
        return item;
    }

    // -------------------------------------------------------------------
    // Format implementations
    // -------------------------------------------------------------------

    private ItemStack readNative(byte[] payload) {
        // Paper-format data on a server without the native API fails with an explanatory message
        // instead of a missing-method error.
        if (!nativeBytes) {
            throw new ItemSerializer.ItemDeserializationException(
                    "This listing was created on Paper and cannot be read on this server. "
                            + "Run the marketplace on Paper, or remove the listing to return the item.");
        }
        try {
            return ItemStack.deserializeBytes(payload);
        } catch (Throwable ex) { // API may be absent on Bukkit-only servers
            throw new ItemSerializer.ItemDeserializationException("Could not decode stored item data", ex);
        }
    }

    private ItemStack readBukkit(byte[] payload) {
        try (ByteArrayInputStream bytes = new ByteArrayInputStream(payload);
             BukkitObjectInputStream input = new BukkitObjectInputStream(bytes)) {
            Object read = input.readObject();
            if (!(read instanceof ItemStack item)) {
                throw new ItemSerializer.ItemDeserializationException("Stored data is not an item stack");
            }
            return item;
        } catch (ItemSerializer.ItemDeserializationException ex) {
            throw ex;
        } catch (IOException | ClassNotFoundException | RuntimeException ex) {
            throw new ItemSerializer.ItemDeserializationException("Could not decode stored item data", ex);
        }
    }

    private byte[] toBukkitBytes(ItemStack item) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             BukkitObjectOutputStream output = new BukkitObjectOutputStream(bytes)) {
            output.writeObject(item);
            // The flush pushes the object stream's buffered bytes into the array before
            // toByteArray reads it.
            output.flush();
            return bytes.toByteArray();
        } catch (IOException ex) {
            // Encoding failures reuse the deserialization exception type, so callers catch a
            // single type for both directions.
            throw new ItemSerializer.ItemDeserializationException("Could not encode the item", ex);
        }
    }
}
