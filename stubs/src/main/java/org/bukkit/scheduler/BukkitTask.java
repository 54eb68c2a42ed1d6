// Stand-in for the Paper server API: a task that runs on server ticks after its delay, then every period.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitTask {
    private final JavaPlugin plugin;
    private final Runnable runnable;
    private final long period;
    private long nextTick;
    private boolean cancelled;

    BukkitTask(JavaPlugin plugin, Runnable runnable, long nextTick, long period) {
        this.plugin = plugin;
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    JavaPlugin plugin() {
        return plugin;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    void runIfDue(long tick) {
        if (cancelled || tick < nextTick) {
            return;
        }
        if (period > 0) {
            nextTick = tick + period;
        } else {
            cancelled = true;
        }
        runnable.run();
    }
}
