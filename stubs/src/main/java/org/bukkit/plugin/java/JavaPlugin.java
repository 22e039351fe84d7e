// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Base of a plug-in's main class; only the stand-in loader may create one. */
public abstract class JavaPlugin implements Plugin {

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final ClassLoader classLoader;
    private final Logger logger;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    /**
     * Bukkit keeps this private behind setEnabled, which also runs onEnable or onDisable when the
     * state changes; this class runs neither.
     */
    volatile boolean enabled;
    private FileConfiguration config;

    protected JavaPlugin() {
        JavaPluginLoader.Setup setup = JavaPluginLoader.PENDING.get();
        if (setup == null) {
            throw new IllegalStateException("A plug-in is created by the server's loader only");
        }
        this.server = setup.server();
        this.description = setup.description();
        this.dataFolder = setup.dataFolder();
        this.classLoader = setup.classLoader();
        this.logger = setup.logger();
        description.getCommands().forEach((name, details) -> commands.put(name.toLowerCase(Locale.ROOT),
                new PluginCommand(name, this, PluginDescriptionFile.strings(details.get("aliases")),
                        details.get("permission") == null ? null : String.valueOf(details.get("permission")),
                        details.get("usage") == null ? null : String.valueOf(details.get("usage")))));
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** A command of this plug-in by name or alias, or null. */
    public PluginCommand getCommand(String name) {
        // Looks only in this plug-in's own plugin.yml commands, whereas Bukkit asks the server's
        // command map and also accepts the name prefixed with the plug-in's name and a colon.
        String key = name.toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(key);
        if (command != null) {
            return command;
        }
        for (PluginCommand candidate : commands.values()) {
            if (candidate.getAliases().stream().anyMatch(alias -> alias.equalsIgnoreCase(key))) {
                return candidate;
            }
        }
        return null;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml from the data folder, with the bundled config.yml as defaults. */
    @Override
    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream bundled = getResource("config.yml")) {
            if (bundled != null) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(
                        new InputStreamReader(bundled, StandardCharsets.UTF_8)));
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not read the bundled config.yml", ex);
        }
        config = loaded;
    }

    @Override
    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("The resource path is empty");
        }
        String path = resourcePath.replace('\\', '/');
        File target = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            if (target.exists() && !replace) {
                logger.warning("Could not save " + target.getName() + " to " + target + " because it already exists.");
                return;
            }
            Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + target.getName() + " to " + target, ex);
        }
    }

    @Override
    public InputStream getResource(String filename) {
        try {
            URL url = classLoader.getResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    @Override
    public String toString() {
        return description.getName() + " v" + description.getVersion();
    }
}
