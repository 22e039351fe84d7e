// Stand-in for the PlaceholderAPI API, written from the plug-in's calls.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

import standin.StandInServer;

/** Answers {@code %identifier_params%} placeholders. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** The value for {@code params}, or null to leave the placeholder as written. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Adds this expansion to PlaceholderAPI; false when PlaceholderAPI is not running. */
    public boolean register() {
        return StandInServer.registerExpansion(this);
    }
}
