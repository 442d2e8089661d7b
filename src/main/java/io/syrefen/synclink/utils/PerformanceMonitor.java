/*
 * Keeps a running total duration and a run count per task name in two concurrent maps, so callers
 * on several threads can record timings and read averages.
 */
package io.syrefen.synclink.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PerformanceMonitor {

    private final Map<String, AtomicLong> taskExecutionTimes = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> taskCounts = new ConcurrentHashMap<>();

    public void recordExecution(String taskName, long durationMs) {
        taskExecutionTimes.computeIfAbsent(taskName, k -> new AtomicLong(0)).addAndGet(durationMs);
        taskCounts.computeIfAbsent(taskName, k -> new AtomicLong(0)).incrementAndGet();
    }

    public double getAverageLatencyMs(String taskName) {
        AtomicLong totalTime = taskExecutionTimes.get(taskName);
        AtomicLong count = taskCounts.get(taskName);
        if (totalTime == null || count == null || count.get() == 0) return 0;
        // Three runs of 10, 20 and 30 ms give 60 / 3 = 20.0. A task that was never recorded, or
        // was cleared by reset, returns 0.
        return (double) totalTime.get() / count.get();
    }

    public void reset() {
        taskExecutionTimes.clear();
        taskCounts.clear();
    }
}
