// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit;

import java.util.Locale;

/**
 * The materials the config, tests and tries use. Flags: a air, b block, n not an item, e edible,
 * f fuel, r record.
 */
public enum Material {
    /**
     * Only the materials listed here exist in this stub, and their block, item, edible, fuel and
     * record answers come from the flag letters, so valueOf throws and matchMaterial gives null
     * for every other name Bukkit knows.
     */
    AIR(64, "abn"),
    STONE(64, "b"),
    DIRT(64, "b"),
    COBBLESTONE(64, "b"),
    OAK_LOG(64, "bf"),
    BIRCH_LOG(64, "bf"),
    OAK_PLANKS(64, "bf"),
    COAL(64, "f"),
    CHARCOAL(64, "f"),
    DIAMOND(64, ""),
    EMERALD(64, ""),
    GOLD_INGOT(64, ""),
    IRON_INGOT(64, ""),
    DIAMOND_SWORD(1, ""),
    IRON_SWORD(1, ""),
    DIAMOND_PICKAXE(1, ""),
    IRON_PICKAXE(1, ""),
    DIAMOND_CHESTPLATE(1, ""),
    BOW(1, "f"),
    ARROW(64, ""),
    BREAD(64, "e"),
    APPLE(64, "e"),
    COOKED_BEEF(64, "e"),
    GOLDEN_APPLE(64, "e"),
    MUSIC_DISC_CAT(1, "r"),
    PAPER(64, ""),
    BOOK(64, ""),
    ENCHANTED_BOOK(1, ""),
    ENDER_PEARL(16, ""),
    CHEST(64, "bf"),
    BARRIER(64, "b"),
    HOPPER(64, "b"),
    COMPASS(64, ""),
    CLOCK(64, ""),
    NAME_TAG(64, ""),
    OAK_SIGN(16, "bf"),
    TORCH(64, "b"),
    ANVIL(64, "b"),
    GRAY_STAINED_GLASS_PANE(64, "b"),
    BLACK_STAINED_GLASS_PANE(64, "b"),
    LIME_STAINED_GLASS_PANE(64, "b"),
    RED_STAINED_GLASS_PANE(64, "b"),
    LIME_WOOL(64, "bf"),
    RED_WOOL(64, "bf"),
    WATER(64, "bn"),
    FIRE(64, "bn");

    private final int maxStackSize;
    private final String flags;
    private final NamespacedKey key;

    Material(int maxStackSize, String flags) {
        this.maxStackSize = maxStackSize;
        this.flags = flags;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isAir() {
        return flags.indexOf('a') >= 0;
    }

    public boolean isItem() {
        return flags.indexOf('n') < 0;
    }

    public boolean isBlock() {
        return flags.indexOf('b') >= 0;
    }

    public boolean isEdible() {
        return flags.indexOf('e') >= 0;
    }

    public boolean isFuel() {
        return flags.indexOf('f') >= 0;
    }

    public boolean isRecord() {
        return flags.indexOf('r') >= 0;
    }

    /** Case-insensitive; accepts a {@code minecraft:} prefix and spaces or hyphens for underscores. */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toLowerCase(Locale.ROOT);
        if (key.startsWith("minecraft:")) {
            key = key.substring("minecraft:".length());
        }
        try {
            return valueOf(key.replace(' ', '_').replace('-', '_').toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
