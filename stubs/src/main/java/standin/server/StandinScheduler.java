// Stand-in for the server: the scheduler, driven by the server's ticks on the main thread.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs tasks when their tick comes: a delay below 1 counts as 1, so runTask runs on the next tick.
 * Asynchronous tasks run the same way on the main thread.
 */
public class StandinScheduler implements BukkitScheduler {

    /** A scheduled task; a period below 1 means it runs once. */
    public final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable body;
        private final boolean sync;
        private final long period;
        private long due;
        private boolean cancelled;
        private boolean running;

        private Task(int id, Plugin owner, Runnable body, boolean sync, long due, long period) {
            this.id = id;
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.due = due;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return sync;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelTask(id);
        }

        /** The tick this task runs next. */
        public long due() {
            return due;
        }

        @Override
        public String toString() {
            return "Task #" + id + " for " + owner;
        }
    }

    private final StandinServer server;
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task task) -> task.due).thenComparingInt(task -> task.id));
    private final List<Task> pending = new ArrayList<>();
    private int nextId = 1;

    public StandinScheduler(StandinServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 1, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // The task is asynchronous only in name: it runs on the main thread during a later tick,
        // so isPrimaryThread answers true inside it, unlike Bukkit, where such a task runs on a
        // worker thread alongside the main thread.
        return schedule(plugin, task, false, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, 0);
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return runTaskLater(plugin, task, delay).getTaskId();
    }

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) {
        return runTask(plugin, task).getTaskId();
    }

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return runTaskTimer(plugin, task, delay, period).getTaskId();
    }

    private synchronized Task schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (body == null) throw new IllegalArgumentException("Task cannot be null");
        Task task = new Task(nextId++, plugin, body, sync, server.getCurrentTick() + Math.max(1, delay), period);
        queue.add(task);
        return task;
    }

    public synchronized void cancelTask(int id) {
        for (Task task : queue) {
            if (task.id == id) task.cancelled = true;
        }
        for (Task task : pending) {
            if (task.id == id) task.cancelled = true;
        }
        queue.removeIf(task -> task.cancelled);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task task : queue) {
            if (task.owner.equals(plugin)) task.cancelled = true;
        }
        for (Task task : pending) {
            if (task.owner.equals(plugin)) task.cancelled = true;
        }
        queue.removeIf(task -> task.cancelled);
    }

    /** Whether the task waits for a later tick (a running repeating task counts as queued). */
    public synchronized boolean isQueued(int id) {
        for (Task task : queue) {
            if (task.id == id) return true;
        }
        for (Task task : pending) {
            if (task.id == id && !task.cancelled && task.period > 0) return true;
        }
        return false;
    }

    public synchronized boolean isCurrentlyRunning(int id) {
        for (Task task : pending) {
            if (task.id == id && task.running) return true;
        }
        return false;
    }

    /** The tasks still waiting to run. */
    public synchronized List<BukkitTask> getPendingTasks() {
        List<BukkitTask> tasks = new ArrayList<>(queue);
        tasks.sort(Comparator.comparingInt(BukkitTask::getTaskId));
        return tasks;
    }

    /** Runs the tasks due at the given tick, in order of their due tick and then of scheduling. */
    void run(long tick) {
        while (true) {
            Task task;
            synchronized (this) {
                task = queue.peek();
                if (task == null || task.due > tick) return;
                queue.poll();
                if (task.cancelled) continue;
                task.running = true;
                pending.add(task);
            }
            try {
                task.body.run();
            } catch (Throwable failure) {
                server.report(failure, task.owner + " generated an exception while executing task " + task.id);
            } finally {
                synchronized (this) {
                    task.running = false;
                    pending.remove(task);
                    if (task.period > 0 && !task.cancelled) {
                        task.due = tick + task.period;
                        queue.add(task);
                    }
                }
            }
        }
    }
}
