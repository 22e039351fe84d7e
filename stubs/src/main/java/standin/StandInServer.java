// Stand-in server: the server itself and the harness that tests and the console drive.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A Paper (not Folia) server in one process, and the harness over it. The thread that calls the
 * harness is the main thread: actions fire their events on it at once, and {@link #settle()} or
 * {@link #runFor(long)} run the ticks. Actions do not settle by themselves. One server at a time.
 */
public final class StandInServer implements Server {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]+)%");
    private static volatile StandInServer current;

    final Path folder;
    final Logger log = Logger.getAnonymousLogger();
    final Loop loop = new Loop(log);
    final Plugins plugins = new Plugins(this);
    final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    /** What players carried when they left, restored when they join again. */
    private final Map<UUID, ItemStack[]> saved = new ConcurrentHashMap<>();
    private final Receiver.Console console = new Receiver.Console(this);
    private final InMemoryEconomy economy = new InMemoryEconomy();
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();
    private final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    private final List<ItemStack> dropped = Collections.synchronizedList(new ArrayList<>());
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private JavaPlugin vault;
    private JavaPlugin placeholderApi;

    final World world = new World() {
        @Override
        public void dropItemNaturally(Location location, ItemStack item) {
            dropped.add(item.clone());
            loop.touch();
            print("[dropped] " + describe(item));
        }
    };

    private StandInServer(Path folder) {
        this.folder = folder;
        SimpleFormatter formatter = new SimpleFormatter();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                StringBuilder line = new StringBuilder("[" + record.getLevel() + "] " + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                }
                logs.add(line.toString());
                loop.touch();
                print(line.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    // ---- harness: life cycle ----

    /** Starts a server in {@code folder} (stopping any running one) with Vault and PlaceholderAPI present. */
    public static synchronized StandInServer start(Path folder, boolean economyRegistered) {
        if (current != null) {
            current.stop();
        }
        StandInServer server = new StandInServer(folder.toAbsolutePath());
        current = server;
        Bukkit.setServer(server);
        server.vault = server.builtIn("Vault");
        server.placeholderApi = server.builtIn("PlaceholderAPI");
        if (economyRegistered) {
            server.registerEconomy();
        }
        return server;
    }

    private JavaPlugin builtIn(String name) {
        try {
            JavaPlugin plugin = plugins.load(new PluginDescriptionFile(name, "stand-in", BuiltIn.class.getName()),
                    BuiltIn.class.getClassLoader());
            plugins.enable(plugin);
            return plugin;
        } catch (Exception ex) {
            throw new IllegalStateException("Could not create the stand-in " + name, ex);
        }
    }

    /** Loads and enables the plug-in whose plugin.yml is on the class path; check isEnabled. */
    public JavaPlugin loadFromClassPath() {
        claim();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = StandInServer.class.getClassLoader();
        }
        URL description = loader.getResource("plugin.yml");
        if (description == null) {
            throw new IllegalStateException("No plugin.yml on the class path");
        }
        return loadAndEnable(loader, description);
    }

    /** Loads and enables the plug-in in {@code jar}, its own files first, the server's classes below. */
    public JavaPlugin loadJar(Path jar) {
        claim();
        try {
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, StandInServer.class.getClassLoader()) {
                @Override
                public URL getResource(String name) {
                    URL own = findResource(name);
                    return own != null ? own : super.getResource(name);
                }
            };
            loaders.add(loader);
            URL description = loader.findResource("plugin.yml");
            if (description == null) {
                throw new IllegalStateException(jar + " has no plugin.yml");
            }
            return loadAndEnable(loader, description);
        } catch (IOException ex) {
            throw new IllegalStateException("Could not open " + jar, ex);
        }
    }

    private JavaPlugin loadAndEnable(ClassLoader loader, URL descriptionFile) {
        try {
            URLConnection connection = descriptionFile.openConnection();
            connection.setUseCaches(false);
            PluginDescriptionFile description;
            try (InputStream in = connection.getInputStream()) {
                description = new PluginDescriptionFile(in);
            }
            JavaPlugin plugin = plugins.load(description, loader);
            plugins.enable(plugin);
            return plugin;
        } catch (Exception | LinkageError ex) {
            log.log(Level.SEVERE, "Could not load the plug-in at " + descriptionFile, ex);
            throw new IllegalStateException("Could not load the plug-in at " + descriptionFile, ex);
        }
    }

    /** Runs the loop until the work settles (about 250 ms quiet, at most 5 s); true when it settled. */
    public boolean settle() {
        claim();
        return loop.settle(250, 5000);
    }

    /** Runs the loop for {@code millis} of wall-clock time. */
    public void runFor(long millis) {
        claim();
        loop.runFor(millis);
    }

    /** Disables the plug-ins, drops the players and the schedulers; a new start may follow. */
    public void stop() {
        claim();
        plugins.disableAll();
        synchronized (online) {
            online.values().forEach(player -> player.online = false);
            online.clear();
        }
        loop.shutdown();
        for (URLClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ex) {
                log.log(Level.FINE, "Could not close a plug-in class loader", ex);
            }
        }
        synchronized (StandInServer.class) {
            if (current == this) {
                current = null;
                Bukkit.setServer(null);
            }
        }
        log.info("Server stopped");
        for (Handler handler : log.getHandlers()) {
            log.removeHandler(handler);
        }
    }

    /** The calling thread becomes the main thread. */
    private void claim() {
        loop.main = Thread.currentThread();
    }

    // ---- harness: players ----

    /** The offline-mode id of a name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Joins a player (or returns the one online by that name) with what it carried, firing PlayerJoinEvent. */
    public Player join(String name) {
        claim();
        Player existing = player(name);
        if (existing != null) {
            return existing;
        }
        UUID id = offlineId(name);
        names.put(id, name);
        StandInPlayer player = new StandInPlayer(this, id, name);
        ItemStack[] carried = saved.remove(id);
        for (int slot = 0; carried != null && slot < carried.length; slot++) {
            player.getInventory().setItem(slot, carried[slot]);
        }
        online.put(id, player);
        log.info(name + " joined the game");
        plugins.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Closes the player's window, fires PlayerQuitEvent, then takes the player offline. */
    public void quit(String name) {
        claim();
        Player player = player(name);
        if (player == null) {
            return;
        }
        player.closeInventory();
        plugins.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        ((StandInPlayer) player).online = false;
        saved.put(player.getUniqueId(), player.getInventory().getContents());
        log.info(name + " left the game");
    }

    /** The online player of that name (any case), or null. */
    public Player player(String name) {
        synchronized (online) {
            return online.values().stream().filter(player -> player.getName().equalsIgnoreCase(name))
                    .findFirst().orElse(null);
        }
    }

    /** Messages the player or console received so far, § codes stripped. */
    public List<String> messages(CommandSender receiver) {
        return ((Receiver) receiver).messages();
    }

    /** Sounds played to the player, as {@code key volume pitch}. */
    public List<String> sounds(Player player) {
        return ((StandInPlayer) player).sounds();
    }

    /** Items dropped in the world so far. */
    public List<ItemStack> dropped() {
        synchronized (dropped) {
            return List.copyOf(dropped);
        }
    }

    /** Recent server and plug-in log lines, stack traces included. */
    public List<String> logs() {
        synchronized (logs) {
            return List.copyOf(logs);
        }
    }

    // ---- harness: actions ----

    /** Runs {@code label args...} as the sender, as typed in chat or the console. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        claim();
        if (sender instanceof Player) {
            log.info(sender.getName() + " issued server command: /" + commandLine.replaceFirst("^/", ""));
        }
        return plugins.dispatch(sender, commandLine);
    }

    public ConsoleCommandSender console() {
        return console;
    }

    /** Clicks a raw slot of the open window with the action such a click has; returns the fired event. */
    public InventoryClickEvent click(Player player, int rawSlot, ClickType click) {
        ItemStack current = new InventoryClickEvent(player.getOpenInventory(), rawSlot, click,
                InventoryAction.NOTHING, -1).getCurrentItem();
        return click(player, rawSlot, click, actionFor(click, current != null), -1);
    }

    /** Clicks with a given action. */
    public InventoryClickEvent click(Player player, int rawSlot, ClickType click, InventoryAction action) {
        return click(player, rawSlot, click, action, -1);
    }

    /** Presses hotbar key {@code hotbarButton} (0-8) over a raw slot. */
    public InventoryClickEvent numberKey(Player player, int rawSlot, int hotbarButton) {
        return click(player, rawSlot, ClickType.NUMBER_KEY, InventoryAction.HOTBAR_SWAP, hotbarButton);
    }

    private InventoryClickEvent click(Player player, int rawSlot, ClickType click, InventoryAction action, int key) {
        claim();
        InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), rawSlot, click, action, key);
        plugins.callEvent(event);
        return event;
    }

    private static InventoryAction actionFor(ClickType click, boolean hasItem) {
        return switch (click) {
            case NUMBER_KEY, SWAP_OFFHAND -> InventoryAction.HOTBAR_SWAP;
            case DOUBLE_CLICK -> InventoryAction.COLLECT_TO_CURSOR;
            case SHIFT_LEFT, SHIFT_RIGHT -> hasItem ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.NOTHING;
            case RIGHT -> hasItem ? InventoryAction.PICKUP_HALF : InventoryAction.NOTHING;
            case DROP, CONTROL_DROP -> hasItem ? InventoryAction.DROP_ONE_SLOT : InventoryAction.NOTHING;
            default -> hasItem ? InventoryAction.PICKUP_ALL : InventoryAction.NOTHING;
        };
    }

    /** Drags across raw slots of the open window; returns the fired event. */
    public InventoryDragEvent drag(Player player, Set<Integer> rawSlots) {
        claim();
        InventoryDragEvent event = new InventoryDragEvent(player.getOpenInventory(), rawSlots);
        plugins.callEvent(event);
        return event;
    }

    /** A hopper-like move of {@code item} between inventories; returns the fired event. */
    public InventoryMoveItemEvent moveItem(Inventory source, Inventory destination, ItemStack item) {
        claim();
        InventoryMoveItemEvent event = new InventoryMoveItemEvent(source, item, destination);
        plugins.callEvent(event);
        return event;
    }

    /** Fires AsyncPlayerChatEvent on the pool, waits for it, and shows the line to everyone unless cancelled. */
    public AsyncPlayerChatEvent chat(Player player, String message) {
        claim();
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message);
        try {
            loop.submit(() -> {
                plugins.callEvent(event);
                if (!event.isCancelled()) {
                    String line = "<" + player.getName() + "> " + event.getMessage();
                    log.info(line);
                    getOnlinePlayers().forEach(receiver -> receiver.sendMessage(line));
                }
            }).get(10, TimeUnit.SECONDS);
        } catch (Exception ex) {
            throw new IllegalStateException("The chat event did not finish", ex);
        }
        return event;
    }

    // ---- harness: economy and placeholders ----

    /** The in-memory Vault provider, registered or not. */
    public InMemoryEconomy economy() {
        return economy;
    }

    /** Registers the provider with Vault (firing ServiceRegisterEvent) unless one is registered. */
    public void registerEconomy() {
        claim();
        if (plugins.getRegistration(Economy.class) == null) {
            plugins.register(Economy.class, economy, vault, ServicePriority.Normal);
        }
    }

    /** Resolves {@code %id_params%} through the registered expansions; unknown ones stay as written. */
    public String placeholders(OfflinePlayer player, String text) {
        claim();
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = expansions.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = null;
            try {
                value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            } catch (Throwable ex) {
                log.log(Level.SEVERE, "Expansion " + matcher.group(1) + " failed on " + matcher.group(), ex);
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        return matcher.appendTail(out).toString();
    }

    /** PlaceholderAPI's registry: false while no server or PlaceholderAPI runs. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        StandInServer server = current;
        if (server == null || !server.placeholderApi.isEnabled()) {
            return false;
        }
        server.expansions.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        server.log.info("[PlaceholderAPI] Registered expansion " + expansion.getIdentifier() + " v" + expansion.getVersion());
        return true;
    }

    // ---- output ----

    void print(String line) {
        synchronized (System.out) {
            System.out.println(line);
        }
    }

    /** {@code MATERIAL xAMOUNT "name" | lore...} with § codes stripped. */
    public static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            text.append(" \"").append(Receiver.strip(meta.getDisplayName())).append('"');
        }
        if (meta != null && meta.hasLore()) {
            meta.getLore().forEach(line -> text.append(" | ").append(Receiver.strip(line)));
        }
        if (meta != null && meta.hasEnchants()) {
            text.append(" ").append(meta.getEnchants());
        }
        return text.toString();
    }

    // ---- Server ----

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public ServicesManager getServicesManager() {
        return plugins;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return loop;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return loop;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return loop;
    }

    @Override
    public boolean isPrimaryThread() {
        return loop.isMain();
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = player(name);
        return player != null ? player : new Offline(offlineId(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new Offline(id, names.get(id));
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chest size must be a multiple of 9 from 9 to 54, not " + size);
        }
        return new StandInInventory(InventoryType.CHEST, size, owner, title);
    }

    @Override
    public Logger getLogger() {
        return log;
    }

    /** A player known by id only. */
    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {

        @Override
        public boolean isOnline() {
            return Bukkit.getServer() != null && Bukkit.getPlayer(getUniqueId) != null;
        }
    }
}
