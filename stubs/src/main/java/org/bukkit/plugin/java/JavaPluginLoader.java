// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/** Creates plug-in main classes and switches them on and off, as the server asks. */
public final class JavaPluginLoader {

    static final ThreadLocal<Setup> PENDING = new ThreadLocal<>();

    record Setup(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader,
                 Logger logger) {
    }

    private JavaPluginLoader() {
    }

    /** Creates the main class named in the description from {@code classLoader}. */
    public static JavaPlugin create(Server server, PluginDescriptionFile description, File dataFolder,
                                    ClassLoader classLoader, Logger logger) throws ReflectiveOperationException {
        Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, classLoader)
                .asSubclass(JavaPlugin.class);
        Constructor<? extends JavaPlugin> constructor = main.getDeclaredConstructor();
        constructor.setAccessible(true);
        PENDING.set(new Setup(server, description, dataFolder, classLoader, logger));
        try {
            return constructor.newInstance();
        } finally {
            PENDING.remove();
        }
    }

    /** Marks the plug-in enabled, then runs onEnable; a throw is passed on. */
    public static void enable(JavaPlugin plugin) {
        if (!plugin.enabled) {
            plugin.enabled = true;
            plugin.onEnable();
        }
    }

    /** Marks the plug-in disabled, then runs onDisable; a throw is passed on. */
    public static void disable(JavaPlugin plugin) {
        if (plugin.enabled) {
            plugin.enabled = false;
            plugin.onDisable();
        }
    }
}
