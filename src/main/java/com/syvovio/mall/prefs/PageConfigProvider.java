/*
 * Factory that returns a new PageConfig on every call; nothing is cached.
 */
package com.syvovio.mall.prefs;

public class PageConfigProvider {

	public static PageConfig create() {
		return new PageConfig();
	}
}
