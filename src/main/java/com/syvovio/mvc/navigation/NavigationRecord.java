/*
 * Holds a history entry's target page class and command result, both set after construction; the
 * constructor keeps only the recorded flag.
 */
package com.syvovio.mvc.navigation;

import com.syvovio.BaseActivity;
import com.syvovio.mvc.event.CommandRequest;
import com.syvovio.mvc.event.EventArgs;

/**
 * 页面跳转历史中的一条记录：目标页面类型和命令的结果（交给新页面的状态）。
 */
public class NavigationRecord {
	private final boolean recorded;
	private Class<? extends BaseActivity> activityClass;
	private EventArgs response;

	public NavigationRecord(String action, CommandRequest request, boolean isRecorded, boolean resetStack) {
		this.recorded = isRecorded;
	}

	public boolean isRecorded() {
		return recorded;
	}

	public Class<? extends BaseActivity> getActivityClass() {
		return activityClass;
	}

	public void setActivityClass(Class<? extends BaseActivity> activityClass) {
		this.activityClass = activityClass;
	}

	public void setResponse(EventArgs response) {
		this.response = response;
	}

	/**
	 * Returns the whole EventArgs given to setResponse, typed as Object, or null before it is set.
	 */
	public Object getState() {
		return response;
	}
}
