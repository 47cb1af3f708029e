// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Tick scheduler: main-thread tasks run in tick() (called by the server, tick by tick), at the
 * earliest on the tick after they were scheduled; async tasks run at once on pool threads.
 */
public class BukkitScheduler {

    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable run;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable run, long due, long period) {
            this.id = id; this.plugin = plugin; this.run = run; this.due = due; this.period = period;
        }

        @Override public void cancel() { cancelled = true; }
    }

    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.<Task>comparingLong(t -> t.due).thenComparingInt(t -> t.id));
    private final List<Task> asyncTasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Standin Async Worker");
        t.setDaemon(true);
        return t;
    });
    private final Consumer<String> log;
    private long tick;
    private int ids;
    private int runningAsync;

    public BukkitScheduler(Consumer<String> log) { this.log = log; }

    /**
     * Bukkit refuses to schedule for a disabled plugin and throws IllegalPluginAccessException;
     * this stub accepts tasks from any plugin, enabled or not, both here and in
     * runTaskAsynchronously.
     */
    private synchronized Task schedule(Plugin plugin, Runnable r, long delay, long period) {
        Task t = new Task(++ids, plugin, r, tick + Math.max(1, delay), period);
        queue.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable r) { return schedule(plugin, r, 0, 0); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable r, long delay) { return schedule(plugin, r, delay, 0); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable r, long delay, long period) {
        // Bukkit treats a negative period as no repeat, so the task runs once; here a negative
        // period becomes 1 and the task repeats every tick. A period of 0 becomes 1 in both.
        return schedule(plugin, r, delay, Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable r) {
        Task t;
        synchronized (this) {
            t = new Task(++ids, plugin, r, tick, 0);
            asyncTasks.add(t);
            runningAsync++;
        }
        pool.execute(() -> {
            try {
                if (!t.cancelled) t.run.run();
            } catch (Throwable e) {
                fail(t, e);
            } finally {
                synchronized (this) {
                    asyncTasks.remove(t);
                    runningAsync--;
                    notifyAll();
                }
            }
        });
        return t;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : queue) if (t.plugin == plugin) t.cancelled = true;
        for (Task t : asyncTasks) if (t.plugin == plugin) t.cancelled = true;
        queue.removeIf(t -> t.cancelled);
    }

    private void fail(Task t, Throwable e) {
        log.accept("[WARNING] Task #" + t.id + " for " + (t.plugin == null ? "?" : t.plugin.getName()) + " generated an exception: " + e);
        e.printStackTrace();
    }

    // --- used by the stand-in server ---

    public synchronized long currentTick() { return tick; }

    /** Waits up to timeoutMillis until no async task is running; true when none is left. */
    public synchronized boolean awaitAsync(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (runningAsync > 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            try { wait(left); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
        return true;
    }

    /** Advances one tick and runs the main-thread tasks due at it, in scheduling order. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        long now;
        synchronized (this) {
            now = ++tick;
            while (!queue.isEmpty() && queue.peek().due <= now) due.add(queue.poll());
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.run.run();
            } catch (Throwable e) {
                fail(t, e);
            }
            if (t.period > 0 && !t.cancelled) {
                synchronized (this) {
                    t.due = now + t.period;
                    queue.add(t);
                }
            }
        }
    }
}
