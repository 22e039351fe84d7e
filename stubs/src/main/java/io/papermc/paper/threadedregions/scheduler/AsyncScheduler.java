// Stand-in for the Paper/Folia API, written from the plug-in's calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs work off the region threads, timed in wall-clock units. */
public interface AsyncScheduler {

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
                                 TimeUnit unit);
}
