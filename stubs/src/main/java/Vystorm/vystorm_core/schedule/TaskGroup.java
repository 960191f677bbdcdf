// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core.schedule;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * A named group of scheduler tasks owned by one plug-in. {@link #close()} cancels every task
 * still pending or repeating; after that, scheduling throws {@link IllegalStateException}.
 */
public class TaskGroup {
    private final Plugin plugin;
    private final String name;
    private final Set<BukkitTask> tasks = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public TaskGroup(Plugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    public String name() {
        return name;
    }

    public Plugin plugin() {
        return plugin;
    }

    /** Runs on the main thread on the next tick. */
    public BukkitTask now(Runnable task) {
        return once(wrapped -> Bukkit.getScheduler().runTask(plugin, wrapped), task);
    }

    /** Runs on the main thread after the delay in ticks. */
    public BukkitTask later(long delay, Runnable task) {
        return once(wrapped -> Bukkit.getScheduler().runTaskLater(plugin, wrapped, Math.max(0L, delay)), task);
    }

    /** Runs on the main thread after the delay and then every period ticks until cancelled. */
    public BukkitTask timer(long delay, long period, Runnable task) {
        check();
        BukkitTask scheduled = Bukkit.getScheduler().runTaskTimer(plugin, task, Math.max(0L, delay), Math.max(1L, period));
        tasks.add(scheduled);
        return scheduled;
    }

    /** Runs off the main thread. */
    public BukkitTask async(Runnable task) {
        return once(wrapped -> Bukkit.getScheduler().runTaskAsynchronously(plugin, wrapped), task);
    }

    /** Cancels every task of the group; the group accepts no new tasks afterwards. */
    public void close() {
        closed = true;
        for (BukkitTask task : tasks) task.cancel();
        tasks.clear();
    }

    public boolean closed() {
        return closed;
    }

    /** Tasks of the group that are scheduled and not cancelled. */
    public int pending() {
        tasks.removeIf(BukkitTask::isCancelled);
        return tasks.size();
    }

    /** Schedules a one-shot task that leaves the group once it has run. */
    private BukkitTask once(Function<Runnable, BukkitTask> schedule, Runnable task) {
        check();
        AtomicBoolean done = new AtomicBoolean();
        BukkitTask[] self = {null};
        BukkitTask scheduled = schedule.apply(() -> {
            try {
                task.run();
            } finally {
                done.set(true);
                if (self[0] != null) tasks.remove(self[0]);
            }
        });
        self[0] = scheduled;
        if (!done.get()) tasks.add(scheduled);
        if (done.get()) tasks.remove(scheduled);
        return scheduled;
    }

    private void check() {
        if (closed) throw new IllegalStateException("Task group " + name + " is closed");
    }
}
