// Stand-in for the Bukkit server API (stubs/): a YAML file read and written by SnakeYAML, with
// dotted paths into its sections. It also serves as the JavaPlugin.getConfig() configuration.
package org.bukkit.util.config;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

@SuppressWarnings("unchecked")
public class Configuration {
	private final File file;
	private Map<String, Object> root = new LinkedHashMap<>();

	public Configuration(File file) {
		this.file = file;
	}

	/** Reads the file; a missing or empty file gives an empty configuration. */
	public void load() {
		try(Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
			Object loaded = new Yaml().load(reader);
			root = loaded instanceof Map ? (Map<String, Object>) loaded : new LinkedHashMap<>();
		} catch(IOException e) {
			root = new LinkedHashMap<>();
		}
	}

	public void save() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try(Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
			new Yaml(options).dump(root, writer);
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void setProperty(String path, Object value) {
		set(path, value);
	}

	public void set(String path, Object value) {
		String[] keys = path.split("\\.");
		Map<String, Object> section = root;
		for(int i = 0; i < keys.length - 1; i++) {
			if(!(section.get(keys[i]) instanceof Map))
				section.put(keys[i], new LinkedHashMap<String, Object>());
			section = (Map<String, Object>) section.get(keys[i]);
		}
		section.put(keys[keys.length - 1], value);
	}

	private Object get(String path) {
		Object value = root;
		for(String key : path.split("\\."))
			value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		return value;
	}

	/** The keys of a section in file order, or null where there is no such section. */
	public List<String> getKeys(String path) {
		Object section = get(path);
		if(!(section instanceof Map))
			return null;
		List<String> keys = new ArrayList<>();
		for(Object key : ((Map<?, ?>) section).keySet())
			keys.add(String.valueOf(key));
		return keys;
	}

	public boolean getBoolean(String path, boolean def) {
		return get(path) instanceof Boolean value ? value : def;
	}

	public String getString(String path) {
		return getString(path, null);
	}

	public String getString(String path, String def) {
		Object value = get(path);
		return value == null ? def : value.toString();
	}

	public int getInt(String path, int def) {
		return get(path) instanceof Number value ? value.intValue() : def;
	}

	public List<Object> getList(String path, List<Object> def) {
		return get(path) instanceof List<?> list ? (List<Object>) list : def;
	}
}
