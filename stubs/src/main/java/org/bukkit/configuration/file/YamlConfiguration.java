// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** A configuration read from YAML; maps become sections, lists stay lists. */
public class YamlConfiguration extends FileConfiguration {

    /** A missing file gives an empty configuration; an unreadable one is logged and gives one too. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (NoSuchFileException ex) {
            return config;
        } catch (IOException | RuntimeException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                text.append(buffer, 0, read);
            }
            config.load(text.toString());
        } catch (IOException | RuntimeException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }

    private void load(String text) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        if (loaded instanceof Map<?, ?> values) {
            fill(this, values);
        } else if (loaded != null) {
            throw new IllegalArgumentException("The top level of a configuration must be a map");
        }
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            // Bukkit turns a map with a == key into a ConfigurationSerializable object; this stub
            // makes every map a section.
            if (entry.getValue() instanceof Map<?, ?> nested) {
                fill(section.createSection(key), nested);
            } else if (entry.getValue() != null) {
                section.set(key, entry.getValue());
            }
        }
    }
}
