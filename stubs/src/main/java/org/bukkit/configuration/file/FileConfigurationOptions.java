// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.configuration.file;

public final class FileConfigurationOptions {

    private boolean copyDefaults;

    public boolean copyDefaults() {
        return copyDefaults;
    }

    /** With copy-defaults on, keys only the defaults have count as present, e.g. in getKeys. */
    public FileConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
