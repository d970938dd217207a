// Stand-in for the Bukkit server API (stubs/): only what OnTimeCommands calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
