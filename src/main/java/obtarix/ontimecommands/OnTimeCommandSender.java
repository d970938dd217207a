package obtarix.ontimecommands;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

/**
 * The sender of a task's commands. It has the console's rights, so the server and onCommand treat
 * the commands as typed at the console, and it prints its messages on the server console.
 */
public class OnTimeCommandSender implements ConsoleCommandSender {
	private final Server server;
	
	public OnTimeCommandSender(Server server) {
		this.server = server;
	}
	
	public void sendMessage(String message) {
		System.out.println("[OnTimeCommands] " + message.replaceAll("§.", ""));
	}
	
	public boolean isOp() {
		return true;
	}
}
