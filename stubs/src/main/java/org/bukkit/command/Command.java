// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.command;

import java.util.List;

/** A command with its aliases, permission and usage. */
public abstract class Command {

    private final String name;
    private final List<String> aliases;
    private final String permission;
    private final String usage;

    protected Command(String name, List<String> aliases, String permission, String usage) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
        this.permission = permission;
        this.usage = usage == null ? "" : usage;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public String getPermission() {
        return permission;
    }

    public String getUsage() {
        return usage;
    }

    /** Runs the command for {@code sender}; false when it was refused or misused. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** True when the sender may run this command; otherwise the sender is told. */
    public boolean testPermission(CommandSender sender) {
        if (permission == null || permission.isEmpty() || sender.hasPermission(permission)) {
            return true;
        }
        sender.sendMessage("You do not have permission to use this command.");
        return false;
    }
}
