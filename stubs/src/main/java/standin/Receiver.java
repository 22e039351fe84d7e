// Stand-in server: a message receiver that keeps and prints what it is sent.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

/** Keeps every message received, colour codes stripped, and prints it as {@code [to NAME] text}. */
abstract class Receiver implements CommandSender {

    private final String name;
    private final List<String> messages = new ArrayList<>();
    final StandInServer server;

    Receiver(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    /** Drops the § colour and format codes. */
    static String strip(String text) {
        return text == null ? "" : text.replaceAll("§.?", "");
    }

    @Override
    public void sendMessage(String message) {
        String plain = strip(message);
        synchronized (messages) {
            messages.add(plain);
        }
        server.print("[to " + name + "] " + plain);
    }

    List<String> messages() {
        synchronized (messages) {
            return List.copyOf(messages);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    /** The console: every permission. */
    static final class Console extends Receiver implements org.bukkit.command.ConsoleCommandSender {

        Console(StandInServer server) {
            super(server, "CONSOLE");
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public void setOp(boolean op) {
        }
    }
}
