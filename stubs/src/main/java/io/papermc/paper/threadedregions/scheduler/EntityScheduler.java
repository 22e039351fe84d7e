// Stand-in for the Paper/Folia API, written from the plug-in's calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs work where an entity is; {@code retired} runs instead once the entity is gone. */
public interface EntityScheduler {

    /** Next tick; null when the entity is already gone. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);
}
