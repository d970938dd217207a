// Stand-in for the Bukkit server API (stubs/): only what OnTimeCommands calls.
package org.bukkit.plugin;

public interface Plugin {
	PluginDescriptionFile getDescription();
}
