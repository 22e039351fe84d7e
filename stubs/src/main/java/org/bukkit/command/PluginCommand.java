// Stand-in for the Bukkit API, written from the plug-in's calls.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command declared in a plug-in's plugin.yml. */
public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;

    public PluginCommand(String name, Plugin owner, List<String> aliases, String permission, String usage) {
        super(name, aliases, permission, usage);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws CommandException here and wraps executor exceptions in one; this stub
        // throws IllegalStateException and lets executor exceptions propagate.
        if (!owner.isEnabled()) {
            throw new IllegalStateException("Cannot run /" + label + ": " + owner.getName() + " is disabled");
        }
        if (!testPermission(sender)) {
            return false;
        }
        boolean success = executor != null && executor.onCommand(sender, this, label, args);
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }
}
