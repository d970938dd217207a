// Stand-in for the Bukkit server API (stubs/): only what OnTimeCommands calls.
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
	PluginManager getPluginManager();

	BukkitScheduler getScheduler();

	void dispatchCommand(CommandSender sender, String commandLine);
}
