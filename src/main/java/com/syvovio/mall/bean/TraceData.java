/*
 * One trace entry, read-only: a time string and its description text.
 */
package com.syvovio.mall.bean;

import java.io.Serializable;

/**
 * 物流轨迹的一条：时间和描述。
 */
public class TraceData implements Serializable {
	private String time;
	private String context;

	public String getTime() {
		return time;
	}

	public String getContext() {
		return context;
	}
}
