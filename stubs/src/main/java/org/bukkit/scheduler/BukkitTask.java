// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();

    boolean isCancelled();
}
