/*
 * Thrown when no command is registered for an action; it carries only a message.
 */
package com.syvovio.exception;

/**
 * 没有注册该动作的命令
 */
public class CHNoSuchCommandException extends CHException {

	public CHNoSuchCommandException(String detailMessage) {
		super(detailMessage);
	}
}
