// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player joined; already online. */
public class PlayerJoinEvent extends PlayerEvent {

    public PlayerJoinEvent(Player player) {
        super(player, false);
    }
}
