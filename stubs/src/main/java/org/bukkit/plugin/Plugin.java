// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {

    String getName();

    PluginDescriptionFile getDescription();

    /** {@code plugins/<name>/} under the server folder; not created until something is saved. */
    File getDataFolder();

    FileConfiguration getConfig();

    void reloadConfig();

    void saveDefaultConfig();

    void saveResource(String resourcePath, boolean replace);

    /** A file bundled with the plug-in, or null. */
    InputStream getResource(String filename);

    Logger getLogger();

    Server getServer();

    boolean isEnabled();
}
