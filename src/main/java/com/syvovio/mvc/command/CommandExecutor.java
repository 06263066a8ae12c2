/*
 * Maps action names to command classes in a lazily created shared instance; registering an action
 * again replaces the earlier class. Each enqueueCommand builds a new command through its
 * no-argument constructor and runs it at once on the calling thread.
 */
package com.syvovio.mvc.command;

import com.syvovio.exception.CHNoSuchCommandException;
import com.syvovio.mvc.event.CommandListener;
import com.syvovio.mvc.event.CommandRequest;

import java.util.HashMap;

/**
 * 按动作名登记命令类型；每次入队新建一个命令并执行。
 */
public class CommandExecutor {
	private static CommandExecutor instance;
	private final HashMap<String, Class<? extends Command>> commands = new HashMap<String, Class<? extends Command>>();

	public static synchronized CommandExecutor getInstance() {
		if (instance == null) {
			instance = new CommandExecutor();
		}
		return instance;
	}

	public void registerCommand(String action, Class<? extends Command> commandType) {
		commands.put(action, commandType);
	}

	public void enqueueCommand(String action, CommandRequest request, CommandListener listener) throws CHNoSuchCommandException {
		Class<? extends Command> commandType = commands.get(action);
		Command command;
		try {
			// An unregistered action leaves commandType null, and the resulting
			// NullPointerException, like any instantiation failure, is turned into
			// CHNoSuchCommandException.
			command = commandType.newInstance();
		} catch (Exception e) {
			throw new CHNoSuchCommandException("no command for " + action);
		}
		command.execute(request, listener);
	}
}
