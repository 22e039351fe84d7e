// Stand-in for the Vault API, written from the plug-in's calls.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy provider registered through Vault. */
public interface Economy {

    boolean isEnabled();

    String getName();

    boolean hasAccount(OfflinePlayer player);

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    String format(double amount);
}
