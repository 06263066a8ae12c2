package com.syvovio.activity.util;

import com.syvovio.CHApplication;

/**
 * 屏幕尺寸。
 */
public class DisplayUtil {

	public static int getScreenWidth() {
		return CHApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return CHApplication.getInstance().getResources().getDisplayMetrics().heightPixels;
	}
}
