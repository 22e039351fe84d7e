/*
 * Runs PlatformScheduler over a ServerPlatform built once with its first flag true and once false,
 * the flag the assertion messages label "folia". The first test schedules each kind of task, plus
 * whenDone callbacks for futures completed on another thread, and checks that every task ran on
 * the main thread as Bukkit.isPrimaryThread reports. The second test checks that cancelAll stops
 * repeating async work and that unwrap strips nested CompletionExceptions.
 */
package dev.galvotra.auctionhouse.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvotra.auctionhouse.StandInTestBase;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PlatformSchedulerTest extends StandInTestBase {

    @Test
    void bothPlatformsRunWorkOnTheMainThread() throws Exception {
        Player player = server.join("Alex");
        for (boolean folia : new boolean[] {true, false}) {
            PlatformScheduler scheduler = new PlatformScheduler(plugin, new ServerPlatform(folia, false));
            // Each entry records a task and whether it ran on the main thread; a set makes run
            // order irrelevant, and the synchronized wrapper guards adds made from whichever
            // thread a task runs on.
            Set<String> ran = Collections.synchronizedSet(new HashSet<>());
            scheduler.forPlayer(player, () -> ran.add("player " + Bukkit.isPrimaryThread()));
            scheduler.global(() -> ran.add("global " + Bukkit.isPrimaryThread()));
            scheduler.globalLater(() -> ran.add("globalLater " + Bukkit.isPrimaryThread()), 0);
            scheduler.forPlayerLater(player, () -> ran.add("playerLater " + Bukkit.isPrimaryThread()), 2);
            CompletableFuture<Integer> ok = new CompletableFuture<>();
            CompletableFuture<Integer> failed = new CompletableFuture<>();
            // whenDone passes a value or an error to the player's callbacks; the failed branch
            // expects "boom", the message of the inner IllegalStateException, so the error arrives
            // without its CompletionException wrapper.
            scheduler.whenDone(ok, player, value -> ran.add("done " + value + " " + Bukkit.isPrimaryThread()),
                    error -> ran.add("unexpected " + error));
            scheduler.whenDone(failed, player, value -> ran.add("unexpected " + value),
                    error -> ran.add(error.getMessage() + " " + Bukkit.isPrimaryThread()));
            // The futures complete on a separate thread only after both callbacks are registered,
            // so whenDone must move the callbacks from that thread onto the main thread.
            Thread worker = new Thread(() -> {
                ok.complete(7);
                failed.completeExceptionally(new CompletionException(new IllegalStateException("boom")));
            });
            worker.start();
            worker.join();
            server.settle();
            assertEquals(Set.of("player true", "global true", "globalLater true", "playerLater true",
                    "done 7 true", "boom true"), ran, "folia " + folia);
        }
    }

    @Test
    void cancelAllStopsRepeatingTasksAndUnwrapStripsNesting() {
        for (boolean folia : new boolean[] {true, false}) {
            PlatformScheduler scheduler = new PlatformScheduler(plugin, new ServerPlatform(folia, false));
            AtomicInteger runs = new AtomicInteger();
            // The repeating task runs every 200 while 1300 of server time passes, so it has run at
            // least once before cancelAll.
            scheduler.repeatAsync(runs::incrementAndGet, 200);
            server.runFor(1300);
            assertTrue(runs.get() > 0, "folia " + folia);
            // After cancelAll the count is frozen, and another 1300 of server time must not raise
            // it.
            scheduler.cancelAll();
            int seen = runs.get();
            server.runFor(1300);
            assertEquals(seen, runs.get(), "folia " + folia);
        }
        IllegalStateException cause = new IllegalStateException();
        // unwrap descends through both CompletionException layers to the innermost cause.
        assertSame(cause, PlatformScheduler.unwrap(new CompletionException(new CompletionException(cause))));
        CompletionException bare = new CompletionException("no cause", null);
        // A CompletionException with a null cause is returned unchanged.
        assertSame(bare, PlatformScheduler.unwrap(bare));
    }
}
