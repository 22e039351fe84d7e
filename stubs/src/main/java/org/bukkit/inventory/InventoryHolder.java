// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
