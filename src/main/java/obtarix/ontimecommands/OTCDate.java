package obtarix.ontimecommands;

/**
 * A span of time as separate fields, used as a task's repeat interval. The constructor takes
 * hour, minute, second, month, day, year.
 */
public class OTCDate {
	private int hour;
	private int minute;
	private int second;
	private int month;
	private int day;
	private int year;
	
	public OTCDate(int hour, int minute, int second, int month, int day, int year) {
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.month = month;
		this.day = day;
		this.year = year;
	}
	
	public int getHour() {
		return this.hour;
	}
	
	public int getMinute() {
		return this.minute;
	}
	
	public int getSecond() {
		return this.second;
	}
	
	public int getMonth() {
		return this.month;
	}
	
	public int getDay() {
		return this.day;
	}
	
	public int getYear() {
		return this.year;
	}
}
