/*
 * Checked exception for database table structure errors; it carries only a message.
 */
package com.syvovio.exception;

/**
 * 数据库表结构异常
 */
public class CHDBException extends CHException {

	public CHDBException(String detailMessage) {
		super(detailMessage);
	}
}
