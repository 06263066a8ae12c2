/*
 * Adds paging numbers to ResponseBean<T>, so a response can carry its payload together with the
 * batch limit, the total count and the start and end positions.
 */
package cn.syvovio.chcare.core.webapi.bean;

import java.io.Serializable;

public class ResponseBeanWithRange<T> extends ResponseBean<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
     * 每批数据画数
     */
    private int Limit;
    /**
     * 应该总数据数
     */
    private int Count;
    /**
     * e应该请求起始位置
     */
    private int StartIndex;
    /**
     * 应该请求结束位置
     */
    private int EndIndex;
	/**
	 * Each getter returns 0 until its setter runs, because the fields are primitive ints with no
	 * initial value.
	 */
	public int getLimit() {
		return Limit;
	}
	public void setLimit(int limit) {
		Limit = limit;
	}
	public int getCount() {
		return Count;
	}
	public void setCount(int count) {
		Count = count;
	}
	public int getStartIndex() {
		return StartIndex;
	}
	public void setStartIndex(int startIndex) {
		StartIndex = startIndex;
	}
	public int getEndIndex() {
		return EndIndex;
	}
	public void setEndIndex(int endIndex) {
		EndIndex = endIndex;
	}

    
    
}
