/*
 * Takes the request's data reference at construction, so a later setData on either object does not
 * change the other. The page keys are always read through the request.
 */
package com.syvovio.mvc.event;

/**
 * 命令的结果：带着请求的页面键和结果数据。
 */
public class EventArgs {
	private final CommandRequest request;
	private Object data;

	public EventArgs(CommandRequest request) {
		this.request = request;
		this.data = request.getData();
	}

	public int getActivityKeyResId() {
		return request.getActivityKeyResId();
	}

	public String getActivityKey() {
		return request.getActivityKey();
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
