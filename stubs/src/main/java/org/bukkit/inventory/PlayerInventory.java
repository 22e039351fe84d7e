// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.inventory;

/** A player's inventory: 36 storage slots, the held slot being 0. */
public interface PlayerInventory extends Inventory {

    /** The held item; an AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();

    /** Null empties the hand. */
    void setItemInMainHand(ItemStack item);
}
