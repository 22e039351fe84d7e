// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class Enchantment {

    /**
     * Only the four enchantments below exist here, so getByKey gives null for every other key.
     */
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    public static final Enchantment SHARPNESS = of("sharpness");
    public static final Enchantment UNBREAKING = of("unbreaking");
    public static final Enchantment EFFICIENCY = of("efficiency");
    public static final Enchantment MENDING = of("mending");

    private final NamespacedKey key;

    private Enchantment(NamespacedKey key) {
        this.key = key;
    }

    private static Enchantment of(String key) {
        Enchantment enchantment = new Enchantment(NamespacedKey.minecraft(key));
        BY_KEY.put(enchantment.key, enchantment);
        return enchantment;
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return BY_KEY.get(key);
    }

    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
