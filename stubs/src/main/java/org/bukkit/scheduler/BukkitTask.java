// Stand-in for the Paper server API: a task that runs on server ticks after its delay, then every period.
package org.bukkit.scheduler;

public class BukkitTask {
    private final Runnable runnable;
    private final long period;
    private long nextTick;
    private boolean cancelled;

    BukkitTask(Runnable runnable, long nextTick, long period) {
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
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
