/*
 * Process-wide singleton that keeps an ordered list of open Activity instances. Callers push a
 * page when it opens and pop it when it leaves; the same list serves the duplicate check, a debug
 * string and exit, which finishes every listed page. Only getInstance is synchronized; the list
 * itself is not.
 */
package com.syvovio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * 页面导航器：记录已打开的页面（按打开顺序），打开、退出页面。
 */
public class UpdateManager {
	private static UpdateManager instance;
	private final ArrayList<Activity> activities = new ArrayList<Activity>();

	/**
	 * Synchronized so that two threads cannot each create an instance.
	 */
	public static synchronized UpdateManager getInstance() {
		if (instance == null) {
			instance = new UpdateManager();
		}
		return instance;
	}

	public void pushActivity(Activity activity) {
		activities.add(activity);
	}

	/**
	 * 移除页面，返回此后最上面的页面（没有时为 null）。
	 */
	public Activity popActivity(BaseActivity activity) {
		// Removes the first matching entry and does nothing if the page was not listed. With [A,
		// B, C], removing C returns B and removing A returns C; removing the last page returns
		// null.
		activities.remove(activity);
		return activities.isEmpty() ? null : activities.get(activities.size() - 1);
	}

	/**
	 * 同一类型的页面已另有一个打开着。
	 */
	public boolean isDuplicate(Activity activity) {
		for (Activity a : activities) {
			// Compares exact classes, so a subclass page does not count as a duplicate of its
			// parent page, and the page itself is skipped.
			if (a != activity && a.getClass() == activity.getClass()) {
				return true;
			}
		}
		return false;
	}

	public String getStackInfo() {
		// Produces, for example, "[MainActivity LoginActivity ]", with a trailing space before the
		// bracket.
		StringBuilder info = new StringBuilder("[");
		for (Activity a : activities) {
			info.append(a.getClass().getSimpleName()).append(' ');
		}
		return info.append(']').toString();
	}

	public void openActivity(Context context, Class<?> activityClass, Bundle extras) {
		openActivity(context, activityClass, extras, null);
	}

	/**
	 * 打开页面，intent 带上 action（如微信邀请 WXEntryActivity_invite_by_wx）。
	 */
	public void openActivity(Context context, Class<?> activityClass, Bundle extras, String action) {
		// setAction(null) is allowed and leaves the intent without an action.
		Intent intent = new Intent(context, activityClass).setAction(action);
		if (extras != null) {
			intent.putExtras(extras);
		}
		if (!(context instanceof Activity)) {
			// A start from a context that is not an Activity, such as the application, needs
			// FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * 关闭所有页面。
	 */
	public void exit(Context context, boolean keepServices) {
		// Iterates over a copy, so the list can change during finish without breaking the loop.
		for (Activity a : new ArrayList<Activity>(activities)) {
			a.finish();
		}
	}
}
