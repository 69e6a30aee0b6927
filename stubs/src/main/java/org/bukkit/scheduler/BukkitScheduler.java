// Stand-in for Paper's API, written from the plug-in's calls; not the real source.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task on the main thread on a later tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);
    /** Runs the task on the main thread after delay ticks, then every period ticks. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
