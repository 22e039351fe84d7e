// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** A section of a configuration; paths are dotted ({@code a.b.c}). */
public interface ConfigurationSection {

    /** Keys of this section; deep lists nested keys as dotted paths too. */
    Set<String> getKeys(boolean deep);

    Object get(String path);

    Object get(String path, Object def);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    List<?> getList(String path);

    List<String> getStringList(String path);
}
