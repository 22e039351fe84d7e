package dev.galvotra.auctionhouse.command;

import dev.galvotra.auctionhouse.AuctionHousePlugin;
import dev.galvotra.auctionhouse.MarketContext;
import dev.galvotra.auctionhouse.config.Messages;
import dev.galvotra.auctionhouse.gui.GuiManager;
import dev.galvotra.auctionhouse.util.Prices;

import java.util.Locale;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /auctionhouse} (alias {@code /ah}): opens the market, and with a sub-command sells the
 * held item, collects returned items, or (admin) removes a listing or reloads.
 */
public final class AuctionHouseCommand implements CommandExecutor {

    private static final String ADMIN = "auctionhouse.admin";

    private final AuctionHousePlugin plugin;
    private final MarketContext context;
    private final GuiManager gui;

    public AuctionHouseCommand(AuctionHousePlugin plugin, MarketContext context, GuiManager gui) {
        this.plugin = plugin;
        this.context = context;
        this.gui = gui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Messages messages = context.messages();
        String form = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (form) {
            case "" -> {
                if (sender instanceof Player player) {
                    gui.openMarket(player);
                    context.claims().notifyPending(player);
                } else {
                    messages.send(sender, "command.players-only");
                }
            }
            case "sell" -> {
                if (!(sender instanceof Player player)) {
                    messages.send(sender, "command.players-only");
                } else if (!player.hasPermission("auctionhouse.sell")) {
                    messages.send(player, "command.no-permission");
                } else {
                    String input = args.length < 2 ? "" : args[1];
                    double price = Prices.parse(input);
                    if (Double.isNaN(price)) {
                        messages.send(player, "sell.invalid-price", Messages.of("input", input));
                    } else {
                        context.listings().sellHeldItem(player, price);
                    }
                }
            }
            case "claim" -> {
                if (sender instanceof Player player) {
                    context.claims().deliverAll(player);
                } else {
                    messages.send(sender, "command.players-only");
                }
            }
            case "remove" -> {
                if (!sender.hasPermission(ADMIN)) {
                    messages.send(sender, "command.no-permission");
                } else if (args.length < 2 || !args[1].matches("\\d{1,18}")) {
                    messages.sendList(sender, "command.usage");
                } else {
                    remove(sender, Long.parseLong(args[1]));
                }
            }
            case "reload" -> {
                if (!sender.hasPermission(ADMIN)) {
                    messages.send(sender, "command.no-permission");
                } else {
                    plugin.reloadMarket();
                    messages.send(sender, "admin.reloaded");
                }
            }
            default -> messages.sendList(sender, "command.usage");
        }
        return true;
    }

    /** Cancels the listing as an admin; its item is queued for the seller and handed over if online. */
    private void remove(CommandSender sender, long id) {
        Messages messages = context.messages();
        context.scheduler().whenDoneGlobal(context.listings().adminRemove(id), removed -> {
            if (removed.isEmpty()) {
                messages.send(sender, "admin.not-found", Messages.of("id", String.valueOf(id)));
                return;
            }
            messages.send(sender, "admin.removed", Messages.of("id", String.valueOf(id)),
                    Messages.of("seller", removed.get().sellerName()));
            Player seller = Bukkit.getPlayer(removed.get().sellerId());
            if (seller != null) {
                context.claims().deliverAll(seller);
            }
        }, error -> {
            plugin.getLogger().log(Level.SEVERE, "Could not remove listing " + id, error);
            messages.send(sender, "generic.database-error");
        });
    }
}
