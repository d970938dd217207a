/*
 * Holds one scheduled job: its name, its next run date, its repeat unit and span, and the commands
 * to send. OnTimeCommands creates tasks from config.yml, sets the executed flag from its timer,
 * and calls execute on the main thread. execute dispatches each command and, for timed runs,
 * pushes the date forward by a fixed number of milliseconds.
 */
package obtarix.ontimecommands;

import java.util.ArrayList;
import java.util.Date;

import org.bukkit.Bukkit;

public class Task {
	private Date date;
	private OTCDate diff;
	private String repeat;
	private int rSpan;
	private ArrayList<String> commands;
	private String name;
	private boolean executed;
	
	/**
	 * Fixed lengths: a month is always 30 days (2,592,000,000 ms) and a year 365 days
	 * (31,536,000,000 ms), so month and year repeats drift from calendar dates.
	 */
	public static final long MILLIS_SECOND = 1000;
	public static final long MILLIS_MINUTE = 60 * 1000;
	public static final long MILLIS_HOUR = 60 * 60 * 1000;
	public static final long MILLIS_DAY = 24 * 60 * 60 * 1000;
	public static final long MILLIS_MONTH = 30L * 24 * 60 * 60 * 1000;
	public static final long MILLIS_YEAR = 365L * 24 * 60 * 60 * 1000;
	
	/**
	 * The same repeat words as onEnable are accepted, and any other value throws. dateOfTask is
	 * kept as given, and execute moves it with setTime.
	 */
	public Task(String name, Date dateOfTask, ArrayList<String> commandsToExecute, String repeatType, int repeatSpan) {
		this.name = name;
		this.date = dateOfTask;
		this.repeat = repeatType;
		this.rSpan = repeatSpan;
		if(repeat.equalsIgnoreCase("year")) {
			this.diff = new OTCDate(0, 0, 0, 0, 0, rSpan);
		} else if(repeat.equalsIgnoreCase("month")) {
			this.diff = new OTCDate(0, 0, 0, rSpan, 0, 0);
		} else if(repeat.equalsIgnoreCase("day")) {
			this.diff = new OTCDate(0, 0, 0, 0, rSpan, 0);
		} else if(repeat.equalsIgnoreCase("hour")) {
			this.diff = new OTCDate(rSpan, 0, 0, 0, 0, 0);
		} else if(repeat.equalsIgnoreCase("minute")) {
			this.diff = new OTCDate(0, rSpan, 0, 0, 0, 0);
		} else if(repeat.equalsIgnoreCase("second")) {
			this.diff = new OTCDate(0, 0, rSpan, 0, 0, 0);
		} else {
			throw new IllegalArgumentException("A value of " + repeatType + " is not valid for parameter \"repeatType\"");
		}
		this.commands = commandsToExecute;
		this.executed = false;
	}
	
	public String getName() {
		return this.name;
	}
	
	public Date getDate() {
		return this.date;
	}
	
	public OTCDate getDiff() {
		return this.diff;
	}
	
	public ArrayList<String> getCommands() {
		return this.commands;
	}
	
	public String getRepeat() {
		return this.repeat;
	}
	
	public int getRepeatSpan() {
		return this.rSpan;
	}

	public void setExecuted(boolean executed) {
		this.executed = executed;
	}

	public boolean getExecuted() {
		return this.executed;
	}
	
	/**
	 * Null commands make this a no-op. A timed run while disabled skips the commands but still
	 * advances the date.
	 */
	public void execute(boolean ondemand) {
		if(this.commands != null) {
			if(OnTimeCommands.enabled || ondemand) {
				OnTimeCommandSender cs = new OnTimeCommandSender(Bukkit.getServer());
				cs.sendMessage("Executing task \"" + this.getName() + "\"...");
				for(String c : this.commands) {
					Bukkit.getServer().dispatchCommand(cs, c);
				}

				cs.sendMessage("Task \"" + this.getName() + "\" completed successfully.");
			}
			if(!ondemand) {
				// Sums every unit of diff. For example, "day" with span 2 gives 2 × 86,400,000 =
				// 172,800,000 ms added.
				long d = 0;
				d += MILLIS_HOUR * this.diff.getHour();
				d += MILLIS_MINUTE * this.diff.getMinute();
				d += MILLIS_SECOND * this.diff.getSecond();
				d += MILLIS_MONTH * this.diff.getMonth();
				d += MILLIS_DAY * this.diff.getDay();
				d += MILLIS_YEAR * this.diff.getYear();
				this.date.setTime(this.date.getTime() + d);
			}
		}
	}
}
