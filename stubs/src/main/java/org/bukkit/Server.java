// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Gives the plug-in the server's plug-in and service managers, schedulers, players, inventory
 * creation and logger, with only a subset of the methods of Bukkit's own Server interface.
 */
public interface Server {

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    boolean isPrimaryThread();

    Collection<? extends Player> getOnlinePlayers();

    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    Player getPlayer(UUID id);

    Inventory createInventory(InventoryHolder owner, int size, String title);

    Logger getLogger();
}
