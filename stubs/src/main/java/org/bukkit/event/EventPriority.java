// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.event;

/** Order in which handlers run: LOWEST first, MONITOR last. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
