// Stand-in server: a Vault economy provider keeping balances in memory.
package standin;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

/** Balances by player id; withdrawals past the balance are refused; may be switched off. */
public final class InMemoryEconomy implements Economy {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
    private volatile boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBalance(OfflinePlayer player, double amount) {
        balances.put(player.getUniqueId(), amount);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getName() {
        return "InMemoryEconomy";
    }

    @Override
    public boolean hasAccount(OfflinePlayer player) {
        return balances.containsKey(player.getUniqueId());
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0D);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return change(player, amount, -1);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return change(player, amount, 1);
    }

    private synchronized EconomyResponse change(OfflinePlayer player, double amount, int sign) {
        double balance = getBalance(player);
        String error = !enabled ? "The economy is disabled" : !(amount >= 0) ? "The amount must not be negative"
                : sign < 0 && amount > balance ? "Insufficient funds" : null;
        if (error != null) {
            return new EconomyResponse(0, balance, ResponseType.FAILURE, error);
        }
        balances.put(player.getUniqueId(), balance + sign * amount);
        return new EconomyResponse(amount, balance + sign * amount, ResponseType.SUCCESS, null);
    }

    @Override
    public String format(double amount) {
        return "$" + new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(amount);
    }
}
