/*
 * Base checked exception for the framework; each subclass passes just a message up.
 */
package com.syvovio.exception;

/**
 * 应用框架的异常
 */
public class CHException extends Exception {

	public CHException(String detailMessage) {
		super(detailMessage);
	}
}
