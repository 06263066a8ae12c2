/*
 * Process-wide singleton list of open mall activities, kept in the order they were pushed. Pages
 * push themselves when they open and remove themselves when they close.
 */
package com.syvovio.mall.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开着的商城页面，按打开的先后。最后一个商城页面关闭时商城做收尾（见 mall.activity.BaseActivity.back）。
 */
public class ActivityStack {
	private static final ActivityStack instance = new ActivityStack();
	private final List<Activity> activities = new ArrayList<Activity>();

	public static ActivityStack getInstance() {
		return instance;
	}

	public void pushActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public List<Activity> getActivities() {
		// Returns the live list, not a copy, so callers see later pushes and removals.
		return activities;
	}
}
