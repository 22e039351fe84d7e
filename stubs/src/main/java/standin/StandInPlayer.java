// Stand-in server: an online player.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/** A player with 36 storage slots, an open window, and the messages and sounds received. */
final class StandInPlayer extends Receiver implements Player {

    private final UUID id;
    private final StandInInventory.OfPlayer inventory = new StandInInventory.OfPlayer(this);
    private final StandInInventory crafting;
    private final List<String> sounds = new ArrayList<>();
    private volatile InventoryView view;
    volatile boolean online = true;

    StandInPlayer(StandInServer server, UUID id, String name) {
        super(server, name);
        this.id = id;
        this.crafting = new StandInInventory(InventoryType.CRAFTING, 5, this, "Crafting");
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isOp() {
        return server.ops.contains(id);
    }

    @Override
    public void setOp(boolean op) {
        if (op) {
            server.ops.add(id);
        } else {
            server.ops.remove(id);
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.plugins.permitted(permission, isOp());
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Location getLocation() {
        // This location is fixed and the same for every player, unlike Paper, which gives where
        // the player actually stands.
        return new Location(server.world, 0.5, 64, 0.5);
    }

    @Override
    public World getWorld() {
        return server.world;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        if (view != null) {
            closeInventory();
        }
        String title = top instanceof StandInInventory own ? own.title : top.getType().name();
        InventoryView opened = new InventoryView(top, inventory, this, title);
        view = opened;
        server.loop.touch();
        server.print("[" + getName() + " opens] " + strip(title));
        return opened;
    }

    @Override
    public void closeInventory() {
        InventoryView closing = view;
        if (closing == null) {
            return;
        }
        server.plugins.callEvent(new InventoryCloseEvent(closing));
        if (view == closing) {
            view = null;
        }
        server.loop.touch();
        server.print("[" + getName() + " closes] " + strip(closing.getTitle()));
    }

    @Override
    public InventoryView getOpenInventory() {
        InventoryView open = view;
        return open != null ? open : new InventoryView(crafting, inventory, this, "Crafting");
    }

    /**
     * The location is ignored; the sound is only recorded and printed, whereas Paper plays it to
     * the player at that place.
     */
    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        synchronized (sounds) {
            sounds.add(sound + " " + volume + " " + pitch);
        }
        server.print("[sound to " + getName() + "] " + sound + " " + volume + " " + pitch);
    }

    List<String> sounds() {
        synchronized (sounds) {
            return List.copyOf(sounds);
        }
    }

    @Override
    public EntityScheduler getScheduler() {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return server.loop.forEntity(StandInPlayer.this, plugin, task, retired, 0);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                            long delayTicks) {
                return server.loop.forEntity(StandInPlayer.this, plugin, task, retired, delayTicks);
            }
        };
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + getName() + "}";
    }
}
