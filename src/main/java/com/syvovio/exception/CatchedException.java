/*
 * Checked exception that carries a message and the throwable that caused it.
 */
package com.syvovio.exception;

/**
 * 捕获到的异常
 */
public class CatchedException extends Exception {

	public CatchedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
