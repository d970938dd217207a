// Stand-in for the Bukkit server API (stubs/): a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
	private final Map<String, Object> yaml;

	public PluginDescriptionFile(InputStream pluginYml) {
		this.yaml = new Yaml().load(pluginYml);
	}

	public PluginDescriptionFile(String name, String version) {
		this.yaml = Map.of("name", name, "version", version);
	}

	public String getName() {
		return String.valueOf(yaml.get("name"));
	}

	public String getVersion() {
		return String.valueOf(yaml.get("version"));
	}

	public String getMain() {
		return String.valueOf(yaml.get("main"));
	}

	/** The usage of a command that plugin.yml declares, or null when it declares no such command. */
	public String getUsage(String label) {
		Map<?, ?> commands = (Map<?, ?>) yaml.getOrDefault("commands", Map.of());
		if(!commands.containsKey(label.toLowerCase()))
			return null;
		Object command = commands.get(label.toLowerCase());
		Object usage = command instanceof Map ? ((Map<?, ?>) command).get("usage") : null;
		return usage == null ? "/" + label : usage.toString().replace("<command>", label);
	}
}
