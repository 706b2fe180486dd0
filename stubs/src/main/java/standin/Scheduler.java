// Stand-in for the Paper server (stubs/): runs HorizonsEconomy the way Paper would.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Sync tasks: scheduled from any thread, run by tick() on the main thread. */
final class Scheduler implements BukkitScheduler {
    private final Queue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final Logger log;
    private volatile long now;

    Scheduler(Logger log) {
        this.log = log;
    }

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.period = period;
            due = now + Math.max(1, delay);
        }

        @Override public void cancel() { cancelled = true; }
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(p, r, delay, 0); }
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, r, delay, Math.max(1, period)); }

    private Task add(Plugin p, Runnable r, long delay, long period) {
        // Paper throws IllegalPluginAccessException here, which is not an IllegalStateException.
        if (!p.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled: " + p.getName());
        Task t = new Task(p, r, delay, period);
        incoming.add(t);
        return t;
    }

    /** One tick: runs every task now due, earliest first; tasks scheduled meanwhile wait for the next. */
    void tick() {
        now++;
        for (Task t; (t = incoming.poll()) != null; ) tasks.add(t);
        tasks.sort(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
        for (Task t : List.copyOf(tasks)) {
            if (!t.cancelled && t.due <= now) {
                try {
                    t.body.run();
                } catch (Throwable e) {
                    log.log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getName() + " generated an exception", e);
                }
                t.due = now + t.period;
            }
            if (t.cancelled || t.period == 0 && t.due <= now) tasks.remove(t);
        }
    }

    void cancelTasks(Plugin p) {
        for (Task t; (t = incoming.poll()) != null; ) tasks.add(t);
        tasks.removeIf(t -> t.owner == p);
    }
}
