// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A human with an inventory and an open window. */
public interface HumanEntity extends Entity, InventoryHolder {

    String getName();

    @Override
    PlayerInventory getInventory();

    /** Opens {@code inventory}, closing the open window first. */
    InventoryView openInventory(Inventory inventory);

    /** Closes the open window, firing InventoryCloseEvent. */
    void closeInventory();

    /** The open window; with none open, the player's own crafting view. */
    InventoryView getOpenInventory();
}
