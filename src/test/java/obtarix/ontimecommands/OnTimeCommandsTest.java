/*
 * Tests the OnTimeCommands plug-in against an in-memory Server, with the test's thread acting as
 * the main thread. The scheduler only queues tasks in scheduled, and they run when serveUntil
 * polls them. dispatchCommand records each command line in dispatched, so tests check what tasks
 * sent and from where. Each test writes a config.yml to a temporary folder, start inits and
 * enables the plug-in, and saved disables it and rereads the file it wrote. OnTimeCommands.enabled
 * and Bukkit's server are static, so they carry over between plug-ins and tests.
 */
package obtarix.ontimecommands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.config.Configuration;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.nijikokun.bukkit.Permissions.Permissions;

public class OnTimeCommandsTest {
	/**
	 * Its nextrun is far in the future, so the timer never fires it during a test, and only
	 * runtask runs it.
	 */
	private static final String BACKUP = "tasks:\n  backup:\n    nextrun: 00:00:00 01-01-2100\n    commands: [save-all]\n";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Matches the date and nextrun values written in the configs, for example 00:00:00 01-01-2100.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM-dd-yyyy");
	/** The test's thread stands for the server's main thread. */
	private final Thread mainThread = Thread.currentThread();
	/**
	 * Tasks wait here until serveUntil runs them, so a test that never calls serveUntil runs no
	 * scheduled task.
	 */
	private final BlockingQueue<Runnable> scheduled = new LinkedBlockingQueue<Runnable>();
	/**
	 * Each command line dispatched, prefixed when its sender is not an OnTimeCommandSender or when
	 * it was dispatched off the main thread.
	 */
	private final List<String> dispatched = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * A plug-in is added here before onEnable, so stop disables it even if enabling or the test
	 * fails.
	 */
	private final List<OnTimeCommands> started = new ArrayList<OnTimeCommands>();
	/**
	 * Null until a test assigns it, and getPluginManager returns this field's value at the time of
	 * the call.
	 */
	private Permissions permissions;
	private final Server server = new Server() {
		public PluginManager getPluginManager() {
			return name -> name.equals("Permissions") ? permissions : null;
		}

		public BukkitScheduler getScheduler() {
			return (plugin, task) -> {
				scheduled.add(task);
				return scheduled.size();
			};
		}

		// A console task run by serveUntil leaves the bare line, while a player sender on another
		// thread gives "other sender: off the main thread: save-all".
		public void dispatchCommand(CommandSender sender, String commandLine) {
			dispatched.add((sender instanceof OnTimeCommandSender ? "" : "other sender: ")
					+ (Thread.currentThread() == mainThread ? "" : "off the main thread: ") + commandLine);
		}
	};
	private final CommandSender console = new OnTimeCommandSender(server);

	/**
	 * The components are named getName and isOp, so their accessors implement Player's methods.
	 */
	record TestPlayer(String getName, boolean isOp) implements Player {
		public void sendMessage(String message) {
		}
	}

	/**
	 * Each call makes a new folder, so two plug-ins in one test never share a config.yml.
	 */
	private File dataFolder(String configYml) throws IOException {
		File data = folder.newFolder();
		Files.writeString(new File(data, "config.yml").toPath(), configYml);
		return data;
	}

	private OnTimeCommands start(String configYml) throws IOException {
		Bukkit.setServer(server);
		OnTimeCommands plugin = new OnTimeCommands();
		plugin.init(server, new PluginDescriptionFile(getClass().getResourceAsStream("/plugin.yml")), dataFolder(configYml));
		started.add(plugin);
		plugin.onEnable();
		return plugin;
	}

	@After
	public void stop() {
		for(OnTimeCommands plugin : started)
			plugin.onDisable();
	}

	private boolean run(OnTimeCommands plugin, CommandSender sender, String label, String... args) {
		return plugin.onCommand(sender, new Command(label), label, args);
	}

	/**
	 * It disables first so the plug-in writes its state, then reads a new Configuration rather
	 * than the plug-in's cached getConfig().
	 */
	private Configuration saved(OnTimeCommands plugin) {
		plugin.onDisable();
		Configuration config = new Configuration(new File(plugin.getDataFolder(), "config.yml"));
		config.load();
		return config;
	}

	/** Runs the scheduled tasks on the main thread until that time. */
	private void serveUntil(long millis) throws InterruptedException {
		// The remaining time is the poll timeout, so the loop returns at millis even when no task
		// arrives.
		for(long left; (left = millis - System.currentTimeMillis()) > 0;) {
			Runnable task = scheduled.poll(left, TimeUnit.MILLISECONDS);
			if(task != null)
				task.run();
		}
	}

	@Test
	public void enableCorrectsPastDatesAndSkipsUnparsableOnes() throws IOException {
		OnTimeCommands plugin = start("tasks:\n  broken:\n    date: not a date\n"
				+ "  yearly:\n    date: 23:59:59 12-31-2000\n    repeat: year\n");
		Configuration config = saved(plugin);
		assertNull(config.getString("tasks.broken.nextrun"));
		// The year 2000 date lies in the past, so the test expects the same time and day moved to
		// the current year.
		assertEquals("23:59:59 12-31-" + Calendar.getInstance().get(Calendar.YEAR), config.getString("tasks.yearly.nextrun"));
	}

	@Test
	public void timerRunsDueTaskOnceAndMovesItOnWhileDisabled() throws Exception {
		// It rounds to a whole second, which the format can hold, then adds two seconds: at 10_500
		// ms, due is 12_000.
		long due = (System.currentTimeMillis() / 1000 + 2) * 1000;
		OnTimeCommands plugin = start("tasks:\n  soon:\n    nextrun: " + sdf.format(new Date(due))
				+ "\n    repeat: second\n    repeatspan: 2\n    commands: [first, second]\n");
		serveUntil(due + 900);
		assertEquals(List.of("first", "second"), dispatched);
		run(plugin, console, "otcdisable");
		// With a two-second repeat, the next run is due + 2000, which falls inside this wait while
		// the plug-in is disabled.
		serveUntil(due + 2900);
		assertEquals(2, dispatched.size());
		// The run at due + 2000 was skipped while disabled, but nextrun still moved on to due +
		// 4000.
		assertEquals(sdf.format(new Date(due + 4000)), saved(plugin).getString("tasks.soon.nextrun"));
	}

	@Test
	public void disableWritesStateBack() throws IOException {
		OnTimeCommands plugin = start("tasks:\n  t:\n    date: 10:00:00 01-01-2100\n    repeat: hour\n    repeatspan: 3\n");
		run(plugin, console, "otcdisable");
		Configuration config = saved(plugin);
		// A default of true means a false result proves the plug-in wrote the key.
		assertFalse(config.getBoolean("enabled", true));
		assertEquals("10:00:00 01-01-2100", config.getString("tasks.t.nextrun"));
		assertEquals("hour", config.getString("tasks.t.repeat"));
		assertEquals(3, config.getInt("tasks.t.repeatspan", 0));
	}

	@Test
	public void consoleCommands() throws IOException {
		OnTimeCommands plugin = start("enabled: false\n" + BACKUP);
		assertTrue(run(plugin, console, "otcenable"));
		assertTrue(OnTimeCommands.enabled);
		assertTrue(run(plugin, console, "otcdisable"));
		assertFalse(OnTimeCommands.enabled);
		// The task is defined as backup, so the upper-case name shows that runtask ignores case.
		assertTrue(run(plugin, console, "runtask", "BACKUP"));
		assertEquals(List.of("save-all"), dispatched);
		assertFalse(run(plugin, console, "runtask", "nosuch"));
		assertFalse(run(plugin, console, "runtask"));
		assertEquals(1, dispatched.size());
	}

	@Test
	public void playersNeedOpOrPermissionsNodes() throws IOException {
		OnTimeCommands plugin = start(BACKUP);
		run(plugin, new TestPlayer("bob", false), "otcdisable");
		assertTrue(OnTimeCommands.enabled);
		run(plugin, new TestPlayer("op", true), "otcdisable");
		assertFalse(OnTimeCommands.enabled);

		permissions = new Permissions();
		permissions.init(server, new PluginDescriptionFile("Permissions", "test"), dataFolder("users:\n  alice: [ontimecommands.run.backup]\n"));
		plugin = start(BACKUP);
		// Once a Permissions plug-in is present, op alone no longer lets a player run the task,
		// but alice's node does.
		run(plugin, new TestPlayer("op", true), "runtask", "backup");
		assertTrue(dispatched.isEmpty());
		run(plugin, new TestPlayer("alice", false), "runtask", "backup");
		assertEquals(List.of("save-all"), dispatched);
	}

	@Test
	public void reloadRebuildsTasksFromEditedConfig() throws Exception {
		OnTimeCommands plugin = start(BACKUP);
		// The file is edited on disk after enabling, so only a reload can make the plug-in see the
		// changed and added tasks.
		Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(), BACKUP.replace("save-all", "say saved")
				+ "  cleanup:\n    nextrun: 00:00:00 01-01-2100\n    commands: [kill all]\n");
		assertTrue(run(plugin, new TestPlayer("op", true), "otcreload"));
		run(plugin, console, "runtask", "backup");
		run(plugin, console, "runtask", "cleanup");
		assertEquals(List.of("say saved", "kill all"), dispatched);
		plugin.onDisable();
		// After onDisable, no updater thread, including one started before the reload, may stay
		// alive.
		for(Thread thread : Thread.getAllStackTraces().keySet()) {
			if(thread.getName().equals("OnTimeCommands Updater")) {
				thread.join(1000);
				assertFalse("a timer outlived the reload", thread.isAlive());
			}
		}
	}
}
