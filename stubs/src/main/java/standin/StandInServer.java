// Stand-in for the Bukkit game server (stubs/): it runs no game. Started in a server folder, it
// loads plugins/*.jar by their plugin.yml (and the Permissions stand-in first when
// plugins/Permissions/config.yml exists), then reads console lines: "stop" or the end of input
// disables every plug-in and exits, "@<name> <command line>" is sent by player <name> (op when
// ops.txt lists the name), and any other line is sent by the console. One main thread runs those
// lines and the tasks that plug-ins schedule on it, in the order they come.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import com.nijikokun.bukkit.Permissions.Permissions;

public class StandInServer implements Server {
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final Map<String, Player> players = new HashMap<>();
	/** Work for the main thread: typed console lines and scheduled tasks. */
	private final BlockingQueue<Runnable> mainThread = new LinkedBlockingQueue<>();
	private final AtomicInteger taskIds = new AtomicInteger();
	private boolean stopping;
	private final ConsoleCommandSender console = new ConsoleCommandSender() {
		public void sendMessage(String message) {
			System.out.println(message.replaceAll("§.", ""));
		}

		public boolean isOp() {
			return true;
		}
	};

	record StandInPlayer(String getName, boolean isOp) implements Player {
		public void sendMessage(String message) {
			System.out.println("[to " + getName + "] " + message.replaceAll("§.", ""));
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		StandInServer server = new StandInServer();
		Bukkit.setServer(server);
		File folder = new File("plugins");
		if(new File(folder, "Permissions/config.yml").exists())
			server.enable(new Permissions(), new PluginDescriptionFile("Permissions", "stand-in"), folder);
		File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
		for(File jar : jars == null ? new File[0] : jars) {
			try(JarFile jarFile = new JarFile(jar)) {
				PluginDescriptionFile description = new PluginDescriptionFile(jarFile.getInputStream(jarFile.getEntry("plugin.yml")));
				ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
				server.enable((JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance(), description, folder);
			} catch(Exception e) {
				System.out.println("Could not load " + jar + ": " + e);
			}
		}
		System.out.println("Done. Type a command, @<player> <command>, or stop.");
		Thread reader = new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			try {
				for(String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
					String typed = line;
					server.mainThread.add(() -> server.type(typed));
				}
			} catch(IOException e) {
				System.out.println("Could not read the console: " + e);
			}
			server.mainThread.add(() -> server.stopping = true);
		}, "Console reader");
		reader.setDaemon(true);
		reader.start();
		while(!server.stopping)
			server.mainThread.take().run();
		for(JavaPlugin plugin : server.plugins)
			plugin.onDisable();
		System.exit(0);
	}

	private void enable(JavaPlugin plugin, PluginDescriptionFile description, File folder) {
		plugin.init(this, description, new File(folder, description.getName()));
		plugins.add(plugin);
		try {
			plugin.onEnable();
		} catch(Exception e) {
			System.out.println("[" + description.getName() + "] Error while enabling:");
			e.printStackTrace(System.out);
		}
	}

	private void type(String line) {
		try {
			if(line.startsWith("@") && line.contains(" "))
				dispatchCommand(player(line.substring(1, line.indexOf(' '))), line.substring(line.indexOf(' ') + 1));
			else if(!line.isBlank())
				dispatchCommand(console, line);
		} catch(IOException e) {
			System.out.println("Could not read ops.txt: " + e);
		}
	}

	/** The player of that name, made on first use: op when ops.txt lists the name. */
	private Player player(String name) throws IOException {
		File ops = new File("ops.txt");
		if(!players.containsKey(name))
			players.put(name, new StandInPlayer(name, ops.exists() && Files.readAllLines(ops.toPath()).contains(name)));
		return players.get(name);
	}

	@Override
	public PluginManager getPluginManager() {
		return name -> plugins.stream().filter(p -> p.getDescription().getName().equals(name)).findFirst().orElse(null);
	}

	@Override
	public BukkitScheduler getScheduler() {
		return (plugin, task) -> {
			mainThread.add(task);
			return taskIds.incrementAndGet();
		};
	}

	/** A label that a plug-in declares goes to its onCommand; any other command is only printed. */
	@Override
	public void dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.trim().split("\\s+");
		for(JavaPlugin plugin : plugins) {
			String usage = plugin.getDescription().getUsage(words[0]);
			if(usage != null) {
				if(!plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length)))
					sender.sendMessage(usage);
				return;
			}
		}
		System.out.println("[Server] The game would run: /" + commandLine.trim());
	}
}
