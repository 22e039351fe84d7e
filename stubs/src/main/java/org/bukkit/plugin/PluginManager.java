// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Loaded plug-ins and their event handlers. */
public interface PluginManager {

    /** The plug-in of that exact name, enabled or not, or null. */
    Plugin getPlugin(String name);

    void registerEvents(Listener listener, Plugin plugin);

    /** Runs the handlers by priority on the calling thread. */
    void callEvent(Event event);

    /** Runs onDisable, cancels the plug-in's tasks and drops its handlers and services. */
    void disablePlugin(Plugin plugin);
}
