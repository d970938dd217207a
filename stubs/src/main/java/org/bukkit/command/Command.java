// Stand-in for the Bukkit server API (stubs/): the command that a plug-in's plugin.yml declares.
package org.bukkit.command;

public record Command(String name) {
}
