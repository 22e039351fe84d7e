// Stand-in server: the console that runs a plug-in jar from lines on standard input.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * {@code java -jar auctionhouse-stubs-1.0.0.jar [--no-economy] plugin.jar} boots a server in the
 * current folder, enables the plug-in, then runs one line of standard input at a time and lets the
 * work settle after each.
 */
public final class Console {

    private static final String END = "\u0000end";

    private final StandInServer server;

    private Console(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws InterruptedException {
        boolean economy = !Arrays.asList(args).contains("--no-economy");
        String jar = Arrays.stream(args).filter(arg -> !arg.startsWith("--")).findFirst().orElse(null);
        if (jar == null) {
            System.err.println("usage: java -jar auctionhouse-stubs-1.0.0.jar [--no-economy] path/to/plugin.jar");
            System.exit(2);
        }
        StandInServer server = StandInServer.start(Path.of("").toAbsolutePath(), economy);
        try {
            server.loadJar(Path.of(jar));
        } catch (RuntimeException ex) {
            System.out.println("! the plug-in did not load; see the log above");
        }
        server.settle();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.put(line);
                }
            } catch (Exception ex) {
                System.out.println("! standard input failed: " + ex);
            }
            lines.add(END);
        }, "standin-console");
        reader.setDaemon(true);
        reader.start();

        Console console = new Console(server);
        while (true) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == null) {
                server.runFor(10);
                continue;
            }
            if (line.equals(END)) {
                line = "stop";
            }
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("stop")) {
                server.stop();
                System.exit(0);
            }
            try {
                console.run(line);
            } catch (Exception ex) {
                System.out.println("! " + ex);
                ex.printStackTrace(System.out);
            }
            server.settle();
        }
    }

    private void run(String line) {
        String[] words = line.split(" +");
        String rest = words.length > 2 ? line.split(" +", 3)[2] : "";
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(words[1]);
            case "hand" -> hand(online(words[1]), words);
            case "inv" -> inventory(online(words[1]));
            case "cmd" -> server.dispatch(online(words[1]), rest);
            case "console" -> server.dispatch(server.console(), line.split(" +", 2)[1]);
            case "click" -> click(online(words[1]), Integer.parseInt(words[2]), words.length > 3 ? words[3] : "left");
            case "view" -> view(online(words[1]));
            case "close" -> online(words[1]).closeInventory();
            case "chat" -> server.chat(online(words[1]), rest);
            case "money" -> server.economy().setBalance(server.getOfflinePlayer(words[1]), Double.parseDouble(words[2]));
            case "balance" -> {
                OfflinePlayer player = server.getOfflinePlayer(words[1]);
                System.out.println("[balance " + words[1] + "] " + server.economy().format(server.economy().getBalance(player)));
            }
            case "op" -> server.ops.add(StandInServer.offlineId(words[1]));
            case "economy" -> server.registerEconomy();
            case "papi" -> System.out.println("[papi " + words[1] + "] "
                    + server.placeholders(server.getOfflinePlayer(words[1]), rest));
            case "wait" -> server.runFor(Long.parseLong(words[1]));
            default -> System.out.println("! unknown line; use join, quit, hand, inv, cmd, console, click, view, "
                    + "close, chat, money, balance, op, economy, papi, wait or stop");
        }
    }

    private Player online(String name) {
        Player player = server.player(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** {@code hand NAME MATERIAL [AMOUNT] [DISPLAY NAME...]} */
    private void hand(Player player, String[] words) {
        Material material = Material.matchMaterial(words[2]);
        if (material == null) {
            throw new IllegalArgumentException("Unknown material " + words[2]);
        }
        boolean counted = words.length > 3 && words[3].matches("\\d+");
        ItemStack item = new ItemStack(material, counted ? Integer.parseInt(words[3]) : 1);
        int nameFrom = counted ? 4 : 3;
        if (words.length > nameFrom) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(String.join(" ", Arrays.copyOfRange(words, nameFrom, words.length)));
            item.setItemMeta(meta);
        }
        player.getInventory().setItemInMainHand(item);
    }

    private void inventory(Player player) {
        System.out.println("[inventory of " + player.getName() + "]");
        print(player.getInventory());
        server.dropped().forEach(item -> System.out.println("  dropped: " + StandInServer.describe(item)));
    }

    private void click(Player player, int slot, String how) {
        ClickType type = switch (how.toLowerCase(Locale.ROOT)) {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> ClickType.LEFT;
        };
        server.click(player, slot, type);
    }

    private void view(Player player) {
        InventoryView view = player.getOpenInventory();
        System.out.println("[" + player.getName() + " sees] " + Receiver.strip(view.getTitle()));
        print(view.getTopInventory());
    }

    private static void print(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                System.out.println("  " + slot + ": " + StandInServer.describe(item));
            }
        }
    }
}
