/*
 * Contract for a unit of work that CommandExecutor instantiates on each call and runs with a
 * request and a listener.
 */
package com.syvovio.mvc.command;

import com.syvovio.mvc.event.CommandListener;
import com.syvovio.mvc.event.CommandRequest;

/**
 * 命令：执行请求，并把结果报告给监听者。
 */
public interface Command {

	void execute(CommandRequest request, CommandListener listener);
}
