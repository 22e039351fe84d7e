// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;

/** Slots of items; empty slots read as null. */
public interface Inventory {

    int getSize();

    ItemStack getItem(int index);

    /** Null or air empties the slot. */
    void setItem(int index, ItemStack item);

    void clear();

    InventoryHolder getHolder();

    InventoryType getType();

    ItemStack[] getContents();

    ItemStack[] getStorageContents();

    /** Stacks onto similar items up to the stack size, then into empty slots; returns what did not fit by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
