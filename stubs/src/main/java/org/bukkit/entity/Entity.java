// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    /** Paper's per-entity scheduler (Folia routes entity-owned work through it). */
    EntityScheduler getScheduler();
}
