package dev.galvotra.auctionhouse.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Routes work to the correct scheduler for the detected platform.
 *
 * <p>On Folia, player-owned work is dispatched to the player's entity scheduler so
 * it cannot touch state from a foreign region; everything else runs on the global
 * region scheduler. Classic servers fall back to the plugin main-thread scheduler.</p>
 */
public final class PlatformScheduler {

    private final Plugin plugin;
    private final ServerPlatform platform;
    /**
     * Only repeating tasks register a cancel action here; one-off and delayed tasks are never
     * tracked by cancelAll.
     */
    private final List<Runnable> cancellations = new ArrayList<>();

    public PlatformScheduler(Plugin plugin, ServerPlatform platform) {
        this.plugin = plugin;
        this.platform = platform;
    }

    // -------------------------------------------------------------------
    // Immediate dispatch
    // -------------------------------------------------------------------

    /** Runs a task on the owning region/thread for the given player. */
    public void forPlayer(Player player, Runnable task) {
        // Work is dropped silently once the plugin is disabled, since Bukkit rejects scheduling
        // for a disabled plugin. A null player also drops the task, so it never runs.
        if (!plugin.isEnabled() || player == null) {
            return;
        }
        if (platform.isRegionised()) {
            // The null argument is the retired callback. If the player's entity is gone before the
            // task runs, nothing runs at all.
            player.getScheduler().run(plugin, ignored -> task.run(), null);
        } else {
            runOnMain(task);
        }
    }

    /** Runs a task that is not bound to a player's region. */
    public void global(Runnable task) {
        if (!plugin.isEnabled()) {
            return;
        }
        if (platform.isRegionised()) {
            Bukkit.getGlobalRegionScheduler().run(plugin, ignored -> task.run());
        } else {
            runOnMain(task);
        }
    }

    // -------------------------------------------------------------------
    // Delayed and repeating tasks
    // -------------------------------------------------------------------

    /** Runs a global task after a delay measured in ticks. */
    public void globalLater(Runnable task, long delayTicks) {
        if (!plugin.isEnabled()) {
            return;
        }
        // Delays below one tick are raised to one, so 0 or a negative value still waits for the
        // next tick.
        long delay = Math.max(1L, delayTicks);
        if (platform.isRegionised()) {
            Bukkit.getGlobalRegionScheduler().runDelayed(plugin, ignored -> task.run(), delay);
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, task, delay);
        }
    }

    /**
     * Runs a player-owned task after a delay measured in ticks.
     *
     * <p>On Folia the task is dispatched to the player's own scheduler so it never
     * runs from a foreign region.</p>
     */
    public void forPlayerLater(Player player, Runnable task, long delayTicks) {
        if (!plugin.isEnabled() || player == null) {
            return;
        }
        long delay = Math.max(1L, delayTicks);
        if (platform.isRegionised()) {
            player.getScheduler().runDelayed(plugin, ignored -> task.run(), null, delay);
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, task, delay);
        }
    }

    /**
     * Schedules a repeating task that runs off the server thread.
     *
     * <p>Periods are expressed in milliseconds. On Bukkit-compatible servers the
     * task is dispatched asynchronously, so it must not touch the Bukkit API
     * directly (database work and plain Java logic are fine).</p>
     */
    public void repeatAsync(Runnable task, long periodMillis) {
        // The period has a floor of one second, so a request for 200 ms repeats every 1000 ms.
        long period = Math.max(1000L, periodMillis);
        if (platform.isRegionised()) {
            ScheduledTask handle = Bukkit.getAsyncScheduler()
                    .runAtFixedRate(plugin, ignored -> task.run(), period, period, TimeUnit.MILLISECONDS);
            cancellations.add(handle::cancel);
        } else {
            // Milliseconds are converted to ticks at 50 ms per tick, so 60000 ms becomes 1200
            // ticks. The initial delay equals the period, so the first run happens one period
            // after scheduling.
            long ticks = Math.max(20L, period / 50L);
            BukkitTask handle = Bukkit.getScheduler()
                    .runTaskTimerAsynchronously(plugin, task, ticks, ticks);
            cancellations.add(handle::cancel);
        }
    }

    // -------------------------------------------------------------------
    // Future handling
    // -------------------------------------------------------------------

    /**
     * Consumes a future's result on the region owning {@code player}. Errors are
     * unwrapped from {@link CompletionException} and delivered to {@code onError}.
     */
    public <T> void whenDone(CompletableFuture<T> future, Player player,
                             Consumer<T> onSuccess, Consumer<Throwable> onError) {
        // The callbacks are dispatched through forPlayer. If the plugin is disabled or the player
        // is null, neither onSuccess nor onError runs.
        future.whenComplete((value, error) -> forPlayer(player, () -> {
            if (error != null) {
                onError.accept(unwrap(error));
            } else {
                try {
                    // An exception thrown by onSuccess is logged and then passed to onError, so
                    // onError can run after a partly applied success.
                    onSuccess.accept(value);
                } catch (Throwable ex) {
                    plugin.getLogger().log(Level.SEVERE, "Unhandled error while applying a database result", ex);
                    onError.accept(ex);
                }
            }
        }));
    }

    /** Consumes a future's result on the global thread. */
    public <T> void whenDoneGlobal(CompletableFuture<T> future,
                                   Consumer<T> onSuccess, Consumer<Throwable> onError) {
        future.whenComplete((value, error) -> global(() -> {
            if (error != null) {
                onError.accept(unwrap(error));
            } else {
                try {
                    onSuccess.accept(value);
                } catch (Throwable ex) {
                    plugin.getLogger().log(Level.SEVERE, "Unhandled error while applying a database result", ex);
                    onError.accept(ex);
                }
            }
        }));
    }

    /**
     * Strips the {@link CompletionException} wrappers the JDK introduces so that
     * callers receive the original cause.
     */
    public static Throwable unwrap(Throwable error) {
        Throwable cause = error;
        // The loop stops at a CompletionException that has no cause and returns that wrapper
        // itself.
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    // -------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------

    /** Cancels every repeating task this scheduler registered. */
    public void cancelAll() {
        // Each cancel runs in its own try block, so one failure does not skip the rest. The list
        // is cleared either way.
        for (Runnable cancel : cancellations) {
            try {
                cancel.run();
            } catch (RuntimeException ex) {
                plugin.getLogger().log(Level.FINE, "A scheduled task refused to cancel", ex);
            }
        }
        cancellations.clear();
    }

    /** On classic servers, executes immediately when already on the main thread. */
    private void runOnMain(Runnable task) {
        // On the main thread the task runs inline, before forPlayer or global returns.
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }
}
