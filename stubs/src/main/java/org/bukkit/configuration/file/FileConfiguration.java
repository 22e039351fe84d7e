// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;

/** A configuration read from a file, with defaults. */
public abstract class FileConfiguration extends MemorySection {

    private final FileConfigurationOptions options = new FileConfigurationOptions();
    private ConfigurationSection defaults;

    public FileConfigurationOptions options() {
        return options;
    }

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    @Override
    protected ConfigurationSection defaultsRoot() {
        return defaults;
    }

    @Override
    protected boolean copiesDefaults() {
        return options.copyDefaults();
    }
}
