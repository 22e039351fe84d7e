// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {

    @Override
    String getName();

    void playSound(Location location, String sound, float volume, float pitch);
}
