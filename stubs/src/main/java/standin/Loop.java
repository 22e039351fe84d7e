// Stand-in server: the main thread's tick loop and the async pool behind every scheduler.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Ticks of 50 ms tied to the wall clock, run by whichever thread drives the loop (the main
 * thread); sync tasks run on it, async ones on a pool. Tasks of a disabled plug-in are dropped.
 */
final class Loop implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler {

    static final long TICK_MILLIS = 50L;
    /** One-off tasks due within this many ticks keep the loop from settling. */
    private static final long SOON_TICKS = 100L;

    private final Logger log;
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task task) -> task.due).thenComparingLong(task -> task.seq));
    private final AtomicLong sequence = new AtomicLong();
    private final AtomicInteger busy = new AtomicInteger();
    private final ExecutorService pool;
    private final long origin = System.nanoTime();
    private volatile long lastActivity = System.nanoTime();
    private long tick;
    volatile Thread main = Thread.currentThread();

    Loop(Logger log) {
        this.log = log;
        AtomicInteger threads = new AtomicInteger();
        this.pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin-async-" + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    /** A task of any scheduler; entity tasks have an owner and maybe a retired callback. */
    final class Task implements BukkitTask, ScheduledTask {

        final Plugin plugin;
        final Consumer<? super Task> body;
        final boolean async;
        final long period;
        final StandInPlayer owner;
        final Runnable retired;
        final long seq = sequence.incrementAndGet();
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Consumer<? super Task> body, boolean async, long period, StandInPlayer owner,
             Runnable retired) {
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.period = period;
            this.owner = owner;
            this.retired = retired;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    /** Something happened: the settle window starts again. */
    void touch() {
        lastActivity = System.nanoTime();
    }

    boolean isMain() {
        return Thread.currentThread() == main;
    }

    Task schedule(Plugin plugin, Consumer<? super Task> body, long delay, long period, boolean async,
                  StandInPlayer owner, Runnable retired) {
        Task task = new Task(plugin, body, async, period <= 0 ? 0 : period, owner, retired);
        if (!plugin.isEnabled()) {
            task.cancelled = true;
            return task;
        }
        synchronized (this) {
            task.due = tick + Math.max(1L, delay);
            queue.add(task);
        }
        touch();
        return task;
    }

    /** Runs on the pool now, counted until it ends. */
    Future<?> submit(Runnable work) {
        busy.incrementAndGet();
        touch();
        return pool.submit(() -> {
            try {
                work.run();
            } finally {
                busy.decrementAndGet();
                touch();
            }
        });
    }

    /** Runs every tick the wall clock has reached; call on the main thread only. */
    void runTicks() {
        long target = (System.nanoTime() - origin) / (TICK_MILLIS * 1_000_000L);
        while (true) {
            List<Task> due = new ArrayList<>();
            synchronized (this) {
                if (tick >= target) {
                    return;
                }
                tick++;
                while (!queue.isEmpty() && queue.peek().due <= tick) {
                    due.add(queue.poll());
                }
            }
            due.forEach(this::run);
        }
    }

    private void run(Task task) {
        if (task.cancelled || !task.plugin.isEnabled()) {
            return;
        }
        if (task.owner != null && !task.owner.isOnline()) {
            if (task.retired != null) {
                guard(task, task.retired);
            }
            return;
        }
        if (task.period > 0) {
            synchronized (this) {
                task.due = tick + task.period;
                queue.add(task);
            }
        }
        touch();
        if (task.async) {
            submit(() -> guard(task, () -> task.body.accept(task)));
        } else {
            guard(task, () -> task.body.accept(task));
        }
    }

    private void guard(Task task, Runnable work) {
        try {
            work.run();
        } catch (Throwable ex) {
            log.log(Level.WARNING, "Task #" + task.seq + " for " + task.plugin.getName() + " generated an exception", ex);
        }
    }

    /** Whether a one-off task is due soon or async work still runs. */
    synchronized boolean working() {
        if (busy.get() > 0) {
            return true;
        }
        for (Task task : queue) {
            if (task.period == 0 && !task.cancelled && task.plugin.isEnabled() && task.due <= tick + SOON_TICKS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the loop until no one-off task is due soon, the pool is idle and nothing happened for
     * {@code quietMillis}, or until {@code capMillis}; true when it settled.
     */
    boolean settle(long quietMillis, long capMillis) {
        // The window starts now, so work the plug-in hands to its own threads has time to report.
        touch();
        long end = System.nanoTime() + capMillis * 1_000_000L;
        while (System.nanoTime() < end) {
            runTicks();
            if (!working() && System.nanoTime() - lastActivity >= quietMillis * 1_000_000L) {
                return true;
            }
            pause(5);
        }
        return false;
    }

    void runFor(long millis) {
        long end = System.nanoTime() + millis * 1_000_000L;
        for (long left = millis; left > 0; left = (end - System.nanoTime()) / 1_000_000L) {
            runTicks();
            pause(Math.min(5, left));
        }
        runTicks();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    void shutdown() {
        synchronized (this) {
            queue.forEach(Task::cancel);
            queue.clear();
        }
        pool.shutdownNow();
    }

    // ---- BukkitScheduler ----

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, ignored -> task.run(), 0, 0, false, null, null);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, ignored -> task.run(), delay, 0, false, null, null);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, ignored -> task.run(), delay, Math.max(1, period), true, null, null);
    }

    synchronized void cancelTasks(Plugin plugin) {
        queue.removeIf(task -> {
            if (task.plugin == plugin) {
                task.cancel();
                return true;
            }
            return false;
        });
    }

    // ---- Folia's schedulers, through the same loop ----

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(plugin, task, 0, 0, false, null, null);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        if (delayTicks < 1) {
            throw new IllegalArgumentException("Delay ticks may not be < 1");
        }
        return schedule(plugin, task, delayTicks, 0, false, null, null);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
                                        TimeUnit unit) {
        return schedule(plugin, task, ticks(unit.toMillis(initialDelay)), Math.max(1, ticks(unit.toMillis(period))),
                true, null, null);
    }

    private static long ticks(long millis) {
        return (millis + TICK_MILLIS - 1) / TICK_MILLIS;
    }

    /** An entity scheduler's task: null when the player is gone already. */
    ScheduledTask forEntity(StandInPlayer owner, Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                            long delay) {
        return owner.isOnline() ? schedule(plugin, task, delay, 0, false, owner, retired) : null;
    }
}
