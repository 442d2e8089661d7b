/*
 * Runs queued role-sync tasks on one daemon background thread. start schedules a tick every 100
 * ms, and each tick takes at most one task from the shared SyncQueue and starts it without waiting
 * for it to finish, so several syncs can be in flight at once. When a task reports failure and
 * still has retries left, the same task is offered back to the queue after an exponential delay on
 * the same executor. The running flag is set by start and cleared by close, and it gates both the
 * ticks and the scheduling of retries.
 */
package io.syrefen.synclink.sync.queue;

import io.syrefen.synclink.utils.PluginLogger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncScheduler implements AutoCloseable {
    private final SyncQueue queue;
    private final PluginLogger logger;
    private final ScheduledExecutorService executor;
    /**
     * It is volatile because start and close write it under the monitor, while the worker thread
     * reads it without the lock.
     */
    private volatile boolean running = false;

    public SyncScheduler(SyncQueue queue, PluginLogger logger) {
        this.queue = queue;
        this.logger = logger;
        this.executor = Executors.newSingleThreadScheduledExecutor(new SyncWorkerThreadFactory());
    }

    public synchronized void start() {
        // A repeated start does nothing, so only one fixed-delay loop is ever scheduled on the
        // executor.
        if (running) return;
        running = true;
        // Poll every 100ms
        executor.scheduleWithFixedDelay(this::processQueue, 100, 100, TimeUnit.MILLISECONDS);
        logger.info("SyncScheduler background queue worker loop started.");
    }

    private void processQueue() {
        if (!running || queue.isEmpty()) return;
        
        SyncTask task = queue.poll();
        if (task == null) return;

        try {
            // Only a false result leads to a retry; an exceptional completion goes to the
            // exceptionally branch below and is only logged, never retried.
            task.execute().thenAccept(success -> {
                if (!success && task.canRetry()) {
                    task.incrementRetry();
                    // getRetries is read after incrementRetry, and canRetry allows this only while
                    // retries is below three, so a fourth failure is dropped without rescheduling.
                    long delaySeconds = (long) Math.pow(2, task.getRetries()); // 2s, 4s, 8s backoff
                    logger.warn("SyncTask failed for player " + task.getContext().uuid() + ". Retrying in " + delaySeconds + "s (Attempt " + task.getRetries() + "/3)...");
                    
                    if (running) {
                        // The retry goes back through offer, so it is dropped if another task for
                        // the same player was queued in the meantime.
                        executor.schedule(() -> queue.offer(task), delaySeconds, TimeUnit.SECONDS);
                    }
                }
            }).exceptionally(ex -> {
                logger.error("Unhandled error executing SyncTask for UUID: " + task.getContext().uuid(), ex);
                return null;
            });
        } catch (Exception e) {
            logger.error("Unexpected exception processing SyncTask queue item!", e);
        }
    }

    @Override
    public synchronized void close() {
        running = false;
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            try {
                // Waits up to three seconds for a running tick to finish before interrupting the
                // worker.
                if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        logger.info("SyncScheduler shut down cleanly.");
    }

    private static class SyncWorkerThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SyncLink-Worker-" + threadNumber.getAndIncrement());
            // Daemon threads do not keep the JVM alive if close is never called.
            t.setDaemon(true);
            return t;
        }
    }
}
