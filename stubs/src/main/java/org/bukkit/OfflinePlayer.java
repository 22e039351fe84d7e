// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    /** The last known name, or null for an id that never joined. */
    String getName();

    boolean isOnline();
}
