// Stand-in for the Permissions plug-in (stubs/): a player has the nodes listed under
// users.<player name> in plugins/Permissions/config.yml, and no others.
package com.nijikokun.bukkit.Permissions;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

import com.nijiko.permissions.PermissionHandler;

public class Permissions extends JavaPlugin {
	public PermissionHandler getHandler() {
		return (player, node) -> getConfig().getList("users." + player.getName(), List.of()).contains(node);
	}
}
