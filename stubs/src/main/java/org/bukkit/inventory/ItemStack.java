// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A stack of one material with optional meta. Java serialisation (the Bukkit object streams)
 * writes the same bytes as Paper's {@link #serializeAsBytes()}.
 */
public class ItemStack implements Cloneable, Serializable {

    @Serial
    private static final long serialVersionUID = 1L;
    private static final int MAGIC = 0x53544931;

    private transient Material type;
    private transient int amount;
    private transient ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta, or null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? new ItemMeta() : meta.clone();
    }

    /**
     * Always returns true here, whereas Bukkit returns false when the meta cannot be applied to
     * the item's material.
     */
    public boolean setItemMeta(ItemMeta value) {
        this.meta = value == null || value.isEmpty() ? null : value.clone();
        return true;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** Same material and meta, whatever the amounts. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(meta, other.meta);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && isSimilar(that) && amount == that.amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }

    /** Paper's byte form of the item. */
    public byte[] serializeAsBytes() {
        // Writes only material, amount, display name, lore and enchantments in this stub's own
        // layout, so any other item data is dropped, whereas Paper's byte form carries the
        // server's full item data.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeBoolean(meta != null);
            if (meta != null) {
                out.writeBoolean(meta.hasDisplayName());
                if (meta.hasDisplayName()) {
                    out.writeUTF(meta.getDisplayName());
                }
                List<String> lore = meta.hasLore() ? meta.getLore() : List.of();
                out.writeInt(lore.size());
                for (String line : lore) {
                    out.writeUTF(line);
                }
                Map<Enchantment, Integer> enchants = meta.getEnchants();
                out.writeInt(enchants.size());
                for (Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) {
                    out.writeUTF(entry.getKey().getKey().toString());
                    out.writeInt(entry.getValue());
                }
            }
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return bytes.toByteArray();
    }

    /** Reads {@link #serializeAsBytes()} output; throws IllegalArgumentException on anything else. */
    public static ItemStack deserializeBytes(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != MAGIC) {
                throw new IllegalArgumentException("Not item data");
            }
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            if (in.readBoolean()) {
                ItemMeta meta = new ItemMeta();
                if (in.readBoolean()) {
                    meta.setDisplayName(in.readUTF());
                }
                List<String> lore = new ArrayList<>();
                for (int i = in.readInt(); i > 0; i--) {
                    lore.add(in.readUTF());
                }
                meta.setLore(lore.isEmpty() ? null : lore);
                for (int i = in.readInt(); i > 0; i--) {
                    String[] key = in.readUTF().split(":", 2);
                    Enchantment enchantment = Enchantment.getByKey(new NamespacedKey(key[0], key[1]));
                    if (enchantment == null) {
                        throw new IllegalArgumentException("Unknown enchantment " + String.join(":", key));
                    }
                    meta.addEnchant(enchantment, in.readInt(), true);
                }
                item.setItemMeta(meta);
            }
            return item;
        } catch (IOException ex) {
            throw new IllegalArgumentException("Truncated item data", ex);
        }
    }

    /**
     * Bukkit's ItemStack is not Java-serialisable and its object streams go through
     * ConfigurationSerializable, while here plain Java serialisation carries the bytes of
     * serializeAsBytes.
     */
    @Serial
    private Object writeReplace() {
        return new Serialized(serializeAsBytes());
    }

    /** What the object streams carry for an item. */
    private record Serialized(byte[] bytes) implements Serializable {

        @Serial
        private Object readResolve() {
            return deserializeBytes(bytes);
        }
    }
}
