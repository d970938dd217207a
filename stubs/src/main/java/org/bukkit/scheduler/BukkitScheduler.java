// Stand-in for the Bukkit server API (stubs/): only what OnTimeCommands calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
	/** Has the server's main thread run the task soon; returns the task's id. */
	int scheduleSyncDelayedTask(Plugin plugin, Runnable task);
}
