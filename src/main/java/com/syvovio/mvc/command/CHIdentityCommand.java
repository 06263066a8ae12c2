/*
 * Calls the listener in the order start, success, finish on the caller's thread, passing a result
 * built from the request so it carries the same page keys and data.
 */
package com.syvovio.mvc.command;

import com.syvovio.mvc.event.CommandListener;
import com.syvovio.mvc.event.CommandRequest;
import com.syvovio.mvc.event.EventArgs;

/**
 * 原样返回请求的命令，用于页面跳转：结果带着请求的页面键和数据。
 */
public class CHIdentityCommand implements Command {

	@Override
	public void execute(CommandRequest request, CommandListener listener) {
		listener.onStart();
		listener.onSuccess(new EventArgs(request));
		listener.onFinish();
	}
}
