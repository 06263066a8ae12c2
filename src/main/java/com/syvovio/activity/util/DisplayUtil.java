/*
 * Reads screen size in pixels from the application's display metrics, which follow the current
 * orientation, and converts dp to pixels.
 */
package com.syvovio.activity.util;

import android.content.Context;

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

	public static int dpToPx(Context context, float dp) {
		// Adding 0.5 before the int cast rounds positive values to nearest: 3 dp at density 1.5
		// gives 4.5 + 0.5 = 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
