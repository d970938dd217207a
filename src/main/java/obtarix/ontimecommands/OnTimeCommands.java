/*
 * Runs configured lists of server commands at scheduled times, repeating each by a set unit and
 * span. onEnable reads config.yml into Task objects and starts a Timer that calls update about
 * every millisecond. update compares each task's time with the clock and hands due tasks to the
 * server's main thread, where Task.execute dispatches the commands and moves the task's date
 * forward. The static enabled flag, shared with Task, blocks timed runs but not runs started with
 * runtask. onDisable stops the timer and writes each task's next run back to the file.
 */
package obtarix.ontimecommands;

import com.nijiko.permissions.PermissionHandler;
import com.nijikokun.bukkit.Permissions.Permissions;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.config.Configuration;

public class OnTimeCommands extends JavaPlugin implements CommandExecutor {
	/**
	 * Set only by setupPermissions when a plugin named "Permissions" is found; onCommand reads it
	 * only while usePermissions is true.
	 */
	public static PermissionHandler pHandler;
	/**
	 * Per-player debug flags; isDebugging reports false for any player never passed to
	 * setDebugging.
	 */
	private final HashMap<Player, Boolean> debugees = new HashMap<Player, Boolean>();
	/**
	 * Read by Task.execute on every run, changed by otcenable and otcdisable, and saved by
	 * onDisable.
	 */
	public static boolean enabled;
	private boolean usePermissions = false;
	/**
	 * Replaced with a new list on each onEnable, so a reload drops the old tasks; read by the
	 * timer thread in update and by the command handlers.
	 */
	private ArrayList<Task> tasks;
	/**
	 * Cancelled before each reload and on disable, so that only one timer ticks at a time.
	 */
	private Timer tmr;
	/**
	 * Calls the plugin's update() on each timer tick.
	 *
	 */
	private class CommandTask extends TimerTask {
		private OnTimeCommands otc;
		public CommandTask(OnTimeCommands plugin) {
			this.otc = plugin;
		}
		@Override
		public void run() {
			this.otc.update();
		}
		
	}
	
	/**
	 * The timer is cancelled first so no tick fires while the tasks are being saved.
	 */
	public void onDisable() {
		if(this.tmr != null)
			this.tmr.cancel();
		System.out.println("[OnTimeCommands] Shutting down...");
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM-dd-yyyy");
		boolean canSave = true;
		String slash;
		// The separator is picked from the OS name, so the path is built the same way as in
		// onEnable.
		if(System.getProperty("os.name").contains("Windows"))
			slash = "\\";
		else
			slash = "/";
		File conf = new File(getDataFolder().getPath() + slash + "config.yml");
		if(!conf.exists()) {
			System.out.println("[OnTimeCommands] Could not find configuration file! Creating empty file.");
			try {
				conf.createNewFile();
			} catch (IOException e) {
				System.out.println("[OnTimeCommands] Error creating configuration file:");
				e.printStackTrace();
				System.out.println("[OnTimeCommands] Could not save configuration.");
				canSave = false;
			}
		}
		if(canSave) {
			System.out.println("[OnTimeCommands] Saving configuration...");
			// Loading before setting keeps keys this method never writes, such as each task's
			// commands, in the saved file.
			Configuration config = new Configuration(conf);
			config.load();
			config.setProperty("enabled", OnTimeCommands.enabled);
			for(Task t : this.tasks) {
				// Written in the same pattern onEnable parses, so the saved value loads back. If a
				// task also has a "date" key, onEnable reads that key instead of nextrun.
				config.setProperty("tasks." + t.getName() + ".nextrun", sdf.format(t.getDate()));
				config.setProperty("tasks." + t.getName() + ".repeat", t.getRepeat());
				config.setProperty("tasks." + t.getName() + ".repeatspan", t.getRepeatSpan());
			}
			config.save();
		}
		System.out.println("[OnTimeCommands] Successfully disabled.");
	}
	
	/**
	 * Called about once per millisecond. Times are compared as formatted strings, so a match lasts
	 * a whole second and many ticks fall inside it. The executed flag lets only the first of those
	 * ticks hand the task to the server's main thread, which runs it, and the first tick in a
	 * different second clears it. If no tick lands in the task's second, the task does not run and
	 * its date does not advance.
	 */
	public void update() {
		if(this.tasks != null) {
			for(Task t : this.tasks) {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM-dd-yyyy");
				String current = sdf.format(Calendar.getInstance().getTime());
				String taskTime = sdf.format(t.getDate());
				if(current.equals(taskTime)) {
					if(!t.getExecuted()) {
						// execute runs later on the main thread, and only then does the date move
						// forward. Setting the flag at once keeps later ticks in the same second
						// from scheduling the task again.
						getServer().getScheduler().scheduleSyncDelayedTask(this, () -> t.execute(false));
						t.setExecuted(true);
					}
				} else {
					if(t.getExecuted())
						t.setExecuted(false);
				}
			}
		}
	}
	
	/**
	 * Looks the plugin up by the name "Permissions" and casts it to that plugin's class to get its
	 * handler; without it, commands are checked against op status.
	 */
	public void setupPermissions() {
		Plugin permissionsPlugin = getServer().getPluginManager().getPlugin("Permissions");
		if(permissionsPlugin == null) {
			System.out.println("[OnTimeCommands] Permissions not enabled. Using Op status.");
			usePermissions = false;
			return;
		}
		else {
			usePermissions = true;
		}
		OnTimeCommands.pHandler = ((Permissions) permissionsPlugin).getHandler();
		System.out.println("[OnTimeCommands] Found and successfully hooked into Permissions " + permissionsPlugin.getDescription().getVersion());
	}
	
	@SuppressWarnings("unchecked")
	public void onEnable() {
		// Runs first so usePermissions is set before any command arrives, including on a reload.
		setupPermissions();
		this.tasks = new ArrayList<Task>();
		PluginDescriptionFile pdfFile = this.getDescription();
		
		if (!(this.getDataFolder().exists())) {
			this.getDataFolder().mkdir();
			System.out.println("[OnTimeCommands] Plugin configuration folder not found. Creating...");
		} else {
			System.out.println("[OnTimeCommands] Found configuration folder.");
		}

		String slash;
		if(System.getProperty("os.name").contains("Windows"))
			slash = "\\";
		else
			slash = "/";
		File conf = new File(getDataFolder().getPath() + slash + "config.yml");
		
		// If the file cannot be created, onEnable returns before loading any task or starting a
		// timer.
		if (!conf.exists()) {
			try {
				System.out.println("[OnTimeCommands] Plugin configuration file not found. Creating with defaults...");
				conf.createNewFile();
				new Configuration(conf).load();
				this.getConfig().set("enabled", true);
			} catch (IOException e) {
				System.out.println("[OnTimeCommands] Error creating configuration file:");
				e.printStackTrace();
				return;
			}
		}
		
		// Task names come from this Configuration over config.yml, while each task's values come
		// from getConfig().
		Configuration config = new Configuration(conf);
		config.load();
		// A missing "enabled" key counts as true.
		OnTimeCommands.enabled = this.getConfig().getBoolean("enabled", true);
		List<String> taskNames = config.getKeys("tasks");
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM-dd-yyyy");
		if(taskNames != null) {
			for(String taskName : taskNames) {
				System.out.println("[OnTimeCommands] Found task \"" + taskName + "\".");
				String datestring;
				// A "date" key wins over "nextrun". If neither is set, the task falls back to the
				// current time.
				if(this.getConfig().getString("tasks." + taskName + ".date", null) != null)
					datestring = this.getConfig().getString("tasks." + taskName + ".date");
				else
					datestring = this.getConfig().getString("tasks." + taskName + ".nextrun", sdf.format(Calendar.getInstance().getTime()));
				// Defaults give a task with no repeat settings a run every 1 day.
				String repeat = this.getConfig().getString("tasks." + taskName + ".repeat", "day");
				int repeatSpan = this.getConfig().getInt("tasks." + taskName + ".repeatspan", 1);
				// diff here only feeds the log line below; Task builds its own from the same
				// repeat and span.
				OTCDate diff;

				if(repeat.equalsIgnoreCase("year")) {
					diff = new OTCDate(0, 0, 0, 0, 0, repeatSpan);
				} else if(repeat.equalsIgnoreCase("month")) {
					diff = new OTCDate(0, 0, 0, repeatSpan, 0, 0);
				} else if(repeat.equalsIgnoreCase("day")) {
					diff = new OTCDate(0, 0, 0, 0, repeatSpan, 0);
				} else if(repeat.equalsIgnoreCase("hour")) {
					diff = new OTCDate(repeatSpan, 0, 0, 0, 0, 0);
				} else if(repeat.equalsIgnoreCase("minute")) {
					diff = new OTCDate(0, repeatSpan, 0, 0, 0, 0);
				} else if(repeat.equalsIgnoreCase("second")) {
					diff = new OTCDate(0, 0, repeatSpan, 0, 0, 0);
				} else {
					// Only ParseException is caught below, so an unknown repeat value ends
					// onEnable here: the later tasks are not loaded and no timer starts.
					throw new IllegalArgumentException("A value of " + repeat + " is not valid for parameter \"repeatType\"");
				}
				try {
					Date date = sdf.parse(datestring);
					// The correction takes the units coarser than the repeat from now and keeps
					// the finer ones from the stored date. For example, with repeat "day", a
					// stored 08:30:00 and a current time of 07:00 give 08:30:00 today. At 12:00
					// the result is still past, and the next check resets it to now.
					if(date.before(Calendar.getInstance().getTime())) {
						System.out.println("[OnTimeCommands] Next run (" + sdf.format(date) + ") is before today! Computing correct next run...");
						// previous is the same Date object as date, so each previous getter reads
						// date as it stands after the setters already applied.
						Date previous = date;
						Date today = Calendar.getInstance().getTime();
						if(repeat.equalsIgnoreCase("year")) {
							date.setYear(today.getYear());
							date.setMonth(previous.getMonth());
							date.setDate(previous.getDate());
							date.setHours(previous.getHours());
							date.setMinutes(previous.getMinutes());
							date.setSeconds(previous.getSeconds());
						} else if(repeat.equalsIgnoreCase("month")) {
							date.setYear(today.getYear());
							date.setMonth(today.getMonth());
							date.setDate(previous.getDate());
							date.setHours(previous.getHours());
							date.setMinutes(previous.getMinutes());
							date.setSeconds(previous.getSeconds());
						} else if(repeat.equalsIgnoreCase("day")) {
							date.setYear(today.getYear());
							date.setMonth(today.getMonth());
							date.setDate(today.getDate());
							date.setHours(previous.getHours());
							date.setMinutes(previous.getMinutes());
							date.setSeconds(previous.getSeconds());
						} else if(repeat.equalsIgnoreCase("hour")) {
							date.setYear(today.getYear());
							date.setMonth(today.getMonth());
							date.setDate(today.getDate());
							date.setHours(today.getHours());
							date.setMinutes(previous.getMinutes());
							date.setSeconds(previous.getSeconds());
						} else if(repeat.equalsIgnoreCase("minute")) {
							date.setYear(today.getYear());
							date.setMonth(today.getMonth());
							date.setDate(today.getDate());
							date.setHours(today.getHours());
							date.setMinutes(today.getMinutes());
							date.setSeconds(previous.getSeconds());
						} else if(repeat.equalsIgnoreCase("second")) {
							date.setYear(today.getYear());
							date.setMonth(today.getMonth());
							date.setDate(today.getDate());
							date.setHours(today.getHours());
							date.setMinutes(today.getMinutes());
							date.setSeconds(today.getSeconds());
						} else {
							throw new IllegalArgumentException("A value of " + repeat + " is not valid for parameter \"repeatType\"");
						}
						System.out.println("[OnTimeCommands] Attempting to correct date to: " + sdf.format(date));
					}
					// Any date still in the past after correction runs from the current time
					// instead.
					if(date.before(Calendar.getInstance().getTime()) && !date.equals(Calendar.getInstance().getTime())) {
						System.out.println("[OnTimeCommands] Could not compute next run. Resetting to today.");
						date = Calendar.getInstance().getTime();
					}
					// Each list entry is stored as its toString form. A missing list gives a task
					// with no commands, and that task is still added.
					List<Object> tList = this.getConfig().getList("tasks." + taskName + ".commands", new ArrayList<Object>());
					List<String> c = new ArrayList<String>();
					for(Object tempObject : tList) {
						c.add(tempObject.toString());
					}
					ArrayList<String> commands = new ArrayList<String>();
					System.out.println("[OnTimeCommands] Next time task will run: " + sdf.format(date));
					System.out.println("[OnTimeCommands] Time between runs: " +
							diff.getHour() + ":" + diff.getMinute() + ":" + diff.getSecond() + " " +
							diff.getMonth() + "-" + diff.getDay() + "-" + diff.getYear());
					for(String cc : c) {
						System.out.println("[OnTimeCommands] Found command \"" + cc + "\".");
						commands.add(cc);
					}
					this.tasks.add(new Task(taskName, date, commands, repeat, repeatSpan));
					System.out.println("[OnTimeCommands] Done loading task \"" + taskName + "\".");
				} catch (ParseException e) {
					System.out.println("[OnTimeCommands] Error parsing date for task \"" + taskName + "\":");
					e.printStackTrace();
				}
					
			}
		}
		
		// The timer runs on its own thread, separate from the server's main thread.
		this.tmr = new Timer("OnTimeCommands Updater");
		// First tick after 1 ms, then every 1 ms, on the Timer's own thread. update hands each due
		// task to the server's main thread, where its commands are dispatched.
		tmr.schedule(new CommandTask(this), 1, 1);
		System.out.println("[OnTimeCommands] OnTimeCommands version " + pdfFile.getVersion() + " enabled at " + sdf.format(Calendar.getInstance().getTime()) + "!");
	}
	
	/**
	 * Stops the running timer, has getConfig() reread config.yml and re-runs onEnable, which
	 * rebuilds every task from it and starts a new timer.
	 */
	public void reloadConfiguration() {
		if(this.tmr != null)
			this.tmr.cancel();
		reloadConfig();
		onEnable();
	}
	
	/**
	 * Console senders skip the permission checks. runtask matches task names ignoring case and
	 * runs the task at once with ondemand true, so it runs even while disabled and its date does
	 * not move. runtask with no argument falls to the final false.
	 */
	public boolean onConsoleCommand(ConsoleCommandSender sender, Command command, String label, String[] args) {
		if(label.equalsIgnoreCase("otcenable")) {
			OnTimeCommands.enabled = true;
			sender.sendMessage("§6OnTimeCommands enabled!");
			return true;
		}
		if(label.equalsIgnoreCase("otcdisable")) {
			OnTimeCommands.enabled = false;
			sender.sendMessage("§6OnTimeCommands disabled!");
			return true;
		}
		if(label.equalsIgnoreCase("otcreload")) {
			reloadConfiguration();
			sender.sendMessage("§6OnTimeCommands configuration reloaded!");
			return true;
		}
		if(label.equalsIgnoreCase("runtask")) {
			if(args.length > 0) {
				String taskname = args[0];
				for(int i = 0; i < this.tasks.size(); i++) {
					if(this.tasks.get(i).getName().equalsIgnoreCase(taskname)) {
						sender.sendMessage("§6Executing task \"§c" + taskname + "§6\"");
						this.tasks.get(i).execute(true);
						return true;
					}
				}
				sender.sendMessage("§6Could not find task \"§c" + taskname + "§6\"");
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Non-console senders are cast to Player in the Permissions branch. There, a denied otcenable,
	 * otcdisable or otcreload falls through to the final false, while the op branch returns true
	 * after its message. The runtask node is built from the name as typed and checked before the
	 * task is looked up.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if(sender instanceof ConsoleCommandSender)
			return onConsoleCommand((ConsoleCommandSender) sender, command, label, args);
		if(usePermissions) {
			if(label.equalsIgnoreCase("otcenable")) {
				if(pHandler.has((Player) sender, "ontimecommands.enable")) {
					OnTimeCommands.enabled = true;
					sender.sendMessage("§6OnTimeCommands enabled!");
					return true;
				} else {
					sender.sendMessage("§cYou do not have permission to do this.");
				}
			} else if(label.equalsIgnoreCase("otcdisable")) {
				if(pHandler.has((Player) sender, "ontimecommands.disable")) {
					OnTimeCommands.enabled = false;
					sender.sendMessage("§6OnTimeCommands disabled!");
					return true;
				} else {
					sender.sendMessage("§cYou do not have permission to do this.");
				}
			} else if(label.equalsIgnoreCase("otcreload")) {
				if(pHandler.has((Player) sender, "ontimecommands.reload")) {
					reloadConfiguration();
					sender.sendMessage("§6OnTimeCommands configuration reloaded!");
					return true;
				} else {
					sender.sendMessage("§cYou do not have permission to do this.");
				}
			} else if(label.equalsIgnoreCase("runtask")) {
				if(args.length > 0) {
					String taskname = args[0];
					if(pHandler.has((Player) sender, "ontimecommands.run."+taskname)) {
						for(int i = 0; i < this.tasks.size(); i++) {
							if(this.tasks.get(i).getName().equalsIgnoreCase(taskname)) {
								sender.sendMessage("§6Executing task \"§c" + taskname + "§6\"");
								this.tasks.get(i).execute(true);
								return true;
							}
						}
						sender.sendMessage("§6Could not find task \"§c" + taskname + "§6\"");
						return false;
					} else {
						sender.sendMessage("§cYou do not have permission to do this.");
						return true;
					}
				} else {
					return false;
				}
			}
		} else {
			if(label.equalsIgnoreCase("otcenable")) {
				if(sender.isOp()) {
					OnTimeCommands.enabled = true;
					sender.sendMessage("§6OnTimeCommands enabled!");
					return true;
				} else {
					sender.sendMessage("§cYou do not have permission to do this.");
					return true;
				}
			} else if(label.equalsIgnoreCase("otcdisable")) {
				if(sender.isOp()) {
					OnTimeCommands.enabled = false;
					sender.sendMessage("§6OnTimeCommands disabled!");
					return true;
				} else {
					sender.sendMessage("§cYou do not have permission to do this.");
					return true;
				}
			} else if(label.equalsIgnoreCase("otcreload")) {
				if(sender.isOp()) {
					reloadConfiguration();
					sender.sendMessage("§6OnTimeCommands configuration reloaded!");
					return true;
				} else {
					sender.sendMessage("§cYou do not have permission to do this.");
					return true;
				}
			} else if(label.equalsIgnoreCase("runtask")) {
				if(sender.isOp()) {
					if(args.length > 0) {
						String taskname = args[0];
						for(int i = 0; i < this.tasks.size(); i++) {
							if(this.tasks.get(i).getName().equalsIgnoreCase(taskname)) {
								sender.sendMessage("§6Executing task \"§c" + taskname + "§6\"");
								this.tasks.get(i).execute(true);
								return true;
							}
						}
						sender.sendMessage("§6Could not find task \"§c" + taskname + "§6\"");
						return false;
					} else {
						return false;
					}
				} else {
					sender.sendMessage("§cYou do not have permission to do this.");
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the stored flag, or false when the player has no entry.
	 */
	public boolean isDebugging(Player player) {
		if(this.debugees.containsKey(player)) {
			return this.debugees.get(player);
		} else {
			return false;
		}
	}

	public void setDebugging(Player player, boolean value) {
		this.debugees.put(player, value);
	}
}
