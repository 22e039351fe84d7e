// Stand-in server: plug-in loading, events, commands, permissions and services.
package standin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/** The plug-in manager and services manager of the stand-in server. */
final class Plugins implements PluginManager, ServicesManager {

    private record Handler(Class<?> type, EventPriority priority, boolean ignoreCancelled, Method method,
                           Listener listener, Plugin plugin) {
    }

    private final StandInServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<RegisteredServiceProvider<?>> services = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    Plugins(StandInServer server) {
        this.server = server;
    }

    // ---- loading ----

    /** Creates the main class and runs onLoad; the plug-in is not enabled yet. */
    synchronized JavaPlugin load(PluginDescriptionFile description, ClassLoader classLoader) throws Exception {
        String name = description.getName();
        if (plugins.containsKey(name)) {
            throw new IllegalStateException("A plug-in named " + name + " is loaded already");
        }
        server.log.info("Loading " + name + " v" + description.getVersion());
        File dataFolder = server.folder.resolve("plugins").resolve(name).toFile();
        JavaPlugin plugin = JavaPluginLoader.create(server, description, dataFolder, classLoader, pluginLogger(name));
        plugins.put(name, plugin);
        permissionDefaults.putAll(description.getPermissionDefaults());
        plugin.onLoad();
        return plugin;
    }

    /** Log records of a plug-in go to the server log, prefixed with its name. */
    private Logger pluginLogger(String name) {
        Logger logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage("[" + name + "] " + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(server.log);
        return logger;
    }

    /** Enables the plug-in; a failing onEnable is logged and the plug-in disabled. */
    boolean enable(JavaPlugin plugin) {
        server.log.info("Enabling " + plugin);
        try {
            // Bukkit fires PluginEnableEvent once onEnable returns, but this stub fires no event
            // when a plug-in is enabled.
            JavaPluginLoader.enable(plugin);
            return true;
        } catch (Throwable ex) {
            server.log.log(Level.SEVERE, "Error occurred while enabling " + plugin, ex);
            disablePlugin(plugin);
            return false;
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !plugin.isEnabled()) {
            return;
        }
        server.log.info("Disabling " + plugin);
        try {
            // Bukkit fires PluginDisableEvent as part of disabling a plug-in, but this stub calls
            // no event here.
            JavaPluginLoader.disable(java);
        } catch (Throwable ex) {
            server.log.log(Level.SEVERE, "Error occurred while disabling " + plugin, ex);
        }
        server.loop.cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        // Bukkit fires ServiceUnregisterEvent for each service it drops, but here the services are
        // removed without one.
        services.removeIf(provider -> provider.getPlugin() == plugin);
    }

    /** Disables every plug-in, the last loaded first. */
    void disableAll() {
        List<JavaPlugin> loaded;
        synchronized (this) {
            loaded = List.copyOf(plugins.values());
        }
        for (int index = loaded.size() - 1; index >= 0; index--) {
            disablePlugin(loaded.get(index));
        }
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }


    // ---- events ----

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException in this case, but this stub throws
            // IllegalStateException instead.
            throw new IllegalStateException(plugin.getName() + " registered a listener while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            methods.addAll(Arrays.asList(type.getDeclaredMethods()));
        }
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                server.log.severe(plugin.getName() + " has an invalid EventHandler method signature: " + method);
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(method.getParameterTypes()[0], annotation.priority(),
                    annotation.ignoreCancelled(), method, listener, plugin));
        }
        synchronized (handlers) {
            handlers.sort(Comparator.comparing(Handler::priority));
        }
    }

    @Override
    public void callEvent(Event event) {
        // There is no thread check here, unlike Bukkit, which throws IllegalStateException when an
        // asynchronous event is called on the main thread or a synchronous one off it.
        server.loop.touch();
        for (Handler handler : handlers) {
            if (!handler.type().isInstance(event) || !handler.plugin().isEnabled()) {
                continue;
            }
            if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException ex) {
                server.log.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin(), ex.getCause());
            } catch (IllegalAccessException ex) {
                server.log.log(Level.SEVERE, "Could not call " + handler.method(), ex);
            }
        }
    }

    // ---- commands and permissions ----

    /** Runs {@code label args...} (a leading slash allowed) as the sender; false when nothing ran. */
    boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split(" +");
        String label = words[0].toLowerCase(Locale.ROOT);
        PluginCommand command = find(label);
        if (command == null || label.isEmpty()) {
            sender.sendMessage("Unknown command: /" + label);
            return false;
        }
        try {
            return command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable ex) {
            server.log.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in "
                    + command.getPlugin(), ex);
            sender.sendMessage("An internal error occurred while running this command.");
            return false;
        }
    }

    private PluginCommand find(String label) {
        int colon = label.indexOf(':');
        List<JavaPlugin> loaded;
        synchronized (this) {
            loaded = List.copyOf(plugins.values());
        }
        for (JavaPlugin plugin : loaded) {
            if (colon < 0 && plugin.getCommand(label) != null) {
                return plugin.getCommand(label);
            } else if (colon >= 0 && plugin.getName().equalsIgnoreCase(label.substring(0, colon))) {
                return plugin.getCommand(label.substring(colon + 1));
            }
        }
        return null;
    }

    /** A player's permission: the plugin.yml default (true, false, op, not op); unknown ones need op. */
    boolean permitted(String permission, boolean op) {
        String def = permissionDefaults.get(permission.toLowerCase(Locale.ROOT));
        if (def == null) {
            return op;
        }
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op", "not operator" -> !op;
            default -> op;
        };
    }

    // ---- services ----

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        RegisteredServiceProvider<T> registration = new RegisteredServiceProvider<>(service, provider, priority, plugin);
        services.add(registration);
        callEvent(new ServiceRegisterEvent(registration));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<?> best = null;
        for (RegisteredServiceProvider<?> candidate : services) {
            if (candidate.getService() == service
                    && (best == null || candidate.getPriority().compareTo(best.getPriority()) > 0)) {
                best = candidate;
            }
        }
        return (RegisteredServiceProvider<T>) best;
    }
}
