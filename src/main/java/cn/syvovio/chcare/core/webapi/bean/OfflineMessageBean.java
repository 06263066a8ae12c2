/*
 * Offline message that is generic in its content type T. Only Op, Val and the @Transient HavePage
 * have setters, so the handling status and the parsed content are the parts callers update in
 * place.
 */
package cn.syvovio.chcare.core.webapi.bean;

import com.syvovio.common.database.annotation.PrimaryKey;
import com.syvovio.common.database.annotation.Transient;

import java.io.Serializable;

/**
 * 离线消息：类型、所属服务（RouterType）、发送者 SUID、接收方 RID、处理状态 Op
 * （0 未处理，1 已同意，2 已拒绝，3 已过期）、时间（毫秒）和内容 Val（按类型解析，见 OfflineMessageApi.parseMessage）。
 */
public class OfflineMessageBean<T> implements Serializable {
	@PrimaryKey
	private int ID;
	private int Type;
	private String RouterType;
	private int SUID;
	private int RID;
	private int Op;
	private long TimeStamp;
	/**
	 * Because of type erasure, nothing checks that the stored object really is a T; a mismatch
	 * fails only where a caller uses the result of getVal as a T.
	 */
	private T Val;
	/**
	 * HavePage is boxed, so it reads as null until setHavePage is called.
	 */
	@Transient
	private Integer HavePage;

	public int getID() {
		return ID;
	}

	public int getType() {
		return Type;
	}

	public String getRouterType() {
		return RouterType;
	}

	public int getSUID() {
		return SUID;
	}

	public int getRID() {
		return RID;
	}

	public int getOp() {
		return Op;
	}

	public void setOp(int op) {
		this.Op = op;
	}

	public long getTimeStamp() {
		return TimeStamp;
	}

	public T getVal() {
		return Val;
	}

	public void setVal(T val) {
		this.Val = val;
	}

	public Integer getHavePage() {
		return HavePage;
	}

	public void setHavePage(Integer havePage) {
		this.HavePage = havePage;
	}
}
