// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.enchantments.Enchantment;

/** Display name, lore and enchantments of an item; a copy, applied with ItemStack#setItemMeta. */
public final class ItemMeta implements Cloneable {

    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    public List<String> getLore() {
        return hasLore() ? new ArrayList<>(lore) : null;
    }

    public void setLore(List<String> lines) {
        this.lore = lines == null ? null : new ArrayList<>(lines);
    }

    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    /** Returns true when the item changed. */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // ignoreLevelRestriction is ignored, so a level above the enchantment's maximum is always
        // stored, whereas Bukkit refuses it when the flag is false.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    /** Nothing set: such a meta leaves the item without meta. */
    public boolean isEmpty() {
        return displayName == null && !hasLore() && enchants.isEmpty();
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta that && Objects.equals(displayName, that.displayName)
                && Objects.equals(getLore(), that.getLore()) && enchants.equals(that.enchants);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, getLore(), enchants);
    }

    @Override
    public String toString() {
        return "ItemMeta{name=" + displayName + ", lore=" + lore + ", enchants=" + enchants + "}";
    }
}
