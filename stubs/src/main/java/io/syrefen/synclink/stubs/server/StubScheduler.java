// Stand-in for Paper's scheduler (the host side of org.bukkit.scheduler.BukkitScheduler): ticks on the main thread.
package io.syrefen.synclink.stubs.server;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

/**
 * Tasks wait in a queue ordered by the tick they are due; each {@link #tick()} of the main thread runs the
 * sync ones that are due and hands the async ones to a thread pool. Timers are queued again after each run.
 */
public final class StubScheduler implements BukkitScheduler {

    private final StubServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger asyncThreads = new AtomicInteger();
    private final ConcurrentLinkedQueue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
    private final Set<Task> live = ConcurrentHashMap.newKeySet();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Craft Scheduler Thread - " + asyncThreads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    StubScheduler(StubServer server) {
        this.server = server;
    }

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        final long period;
        long nextRun;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, boolean sync, long delay, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
            this.nextRun = currentTick + Math.max(0, delay);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            live.remove(this);
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable e) {
                String who = owner == null ? "the server" : owner.getDescription().getFullName();
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + who + " generated an exception", e);
            }
        }
    }

    /** Queues a task; owner null is the host's own. A period of 0 or less means it runs once. */
    Task schedule(Plugin owner, Runnable runnable, boolean sync, long delay, long period) {
        if (owner != null && !owner.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(owner, runnable, sync, delay, period);
        live.add(task);
        incoming.add(task);
        return task;
    }

    /** One tick of the main thread. */
    void tick() {
        currentTick++;
        for (Task task; (task = incoming.poll()) != null; ) {
            queue.add(task);
        }
        while (!queue.isEmpty() && queue.peek().nextRun <= currentTick) {
            Task task = queue.poll();
            if (task.cancelled) {
                continue;
            }
            if (task.period > 0) {
                task.nextRun = currentTick + task.period;
                queue.add(task);
            } else {
                live.remove(task);
            }
            if (task.sync) {
                task.run();
            } else {
                async.execute(task::run);
            }
        }
    }

    long currentTick() {
        return currentTick;
    }

    /** Stops the pool, giving running async tasks a few seconds to end. */
    void shutdown() {
        live.forEach(Task::cancel);
        async.shutdown();
        try {
            if (!async.awaitTermination(5, TimeUnit.SECONDS)) {
                server.getLogger().warning("Async tasks still running after 5 s; interrupting them");
                async.shutdownNow();
            }
        } catch (InterruptedException e) {
            async.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public @NotNull BukkitTask runTask(@NotNull Plugin plugin, @NotNull Runnable task) {
        return schedule(plugin, task, true, 0, 0);
    }

    @Override
    public @NotNull BukkitTask runTaskAsynchronously(@NotNull Plugin plugin, @NotNull Runnable task) {
        return schedule(plugin, task, false, 0, 0);
    }

    @Override
    public @NotNull BukkitTask runTaskLater(@NotNull Plugin plugin, @NotNull Runnable task, long delay) {
        return schedule(plugin, task, true, delay, 0);
    }

    @Override
    public @NotNull BukkitTask runTaskTimer(@NotNull Plugin plugin, @NotNull Runnable task, long delay, long period) {
        // Math.max turns any period of 0 or less into 1, so a negative period here repeats every
        // tick; Paper's scheduler also turns 0 into 1 but runs a task with a negative period only
        // once.
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public @NotNull BukkitTask runTaskTimerAsynchronously(@NotNull Plugin plugin, @NotNull Runnable task, long delay, long period) {
        // The same period rule as runTaskTimer applies, so a negative period repeats every tick
        // here rather than running the task once as in Paper.
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public void cancelTasks(@NotNull Plugin plugin) {
        live.forEach(task -> {
            if (task.owner == plugin) {
                task.cancel();
            }
        });
    }
}
