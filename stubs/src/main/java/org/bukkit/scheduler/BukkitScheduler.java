// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Tasks on the main thread (sync) or the pool (async); delays and periods in ticks of 50 ms. */
public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
}
