/*
 * Generic wrapper for one reply, with the payload type T chosen by the caller. Every field except
 * DelIds can also be set in code, so a wrapper can be built locally as well as read from a reply.
 */
package cn.syvovio.chcare.core.webapi.bean;

import java.util.List;

/**
 * 接口返回的信封：State（>=0 成功）、Desc、Data、Timestamp、DelIds。locData 表示数据来自本地数据库。
 */
public class ResponseBean<T> {
	private int State;
	private String Desc;
	private T Data;
	private long Timestamp;
	private List<Integer> DelIds;
	/**
	 * Java transient, so serializers that honour the modifier skip it. It defaults to false and
	 * becomes true only through setLocData(true).
	 */
	private transient boolean locData;

	public int getState() {
		return State;
	}

	public void setState(int state) {
		State = state;
	}

	public String getDesc() {
		return Desc;
	}

	public void setDesc(String desc) {
		Desc = desc;
	}

	public T getData() {
		return Data;
	}

	public void setData(T data) {
		Data = data;
	}

	public long getTimestamp() {
		return Timestamp;
	}

	public void setTimestamp(long timestamp) {
		Timestamp = timestamp;
	}

	public List<Integer> getDelIds() {
		return DelIds;
	}

	public boolean isLocData() {
		return locData;
	}

	public void setLocData(boolean locData) {
		this.locData = locData;
	}
}
