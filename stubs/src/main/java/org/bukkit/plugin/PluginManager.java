// Stand-in for the Bukkit server API (stubs/): only what OnTimeCommands calls.
package org.bukkit.plugin;

public interface PluginManager {
	/** The loaded plug-in of that name, or null. */
	Plugin getPlugin(String name);
}
