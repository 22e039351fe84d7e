// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

/** A world; the stand-in keeps the items dropped in it. */
public interface World {

    void dropItemNaturally(Location location, ItemStack item);
}
