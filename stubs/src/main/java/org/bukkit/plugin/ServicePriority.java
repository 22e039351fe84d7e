// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.plugin;

/** Which provider of a service wins: the highest. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
