/*
 * Holds fixed page keys plus replaceable data. The target page can be named by a string resource
 * id, by a name, or both, and EventArgs reads all three from this request.
 */
package com.syvovio.mvc.event;

/**
 * 命令的请求：目标页面键（字符串资源ID或页面名）和携带的数据。
 */
public class CommandRequest {
	private final int activityKeyResId;
	private final String activityKey;
	private Object data;

	public CommandRequest(int activityKeyResId, String activityKey, Object data) {
		this.activityKeyResId = activityKeyResId;
		this.activityKey = activityKey;
		this.data = data;
	}

	public int getActivityKeyResId() {
		return activityKeyResId;
	}

	public String getActivityKey() {
		return activityKey;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
