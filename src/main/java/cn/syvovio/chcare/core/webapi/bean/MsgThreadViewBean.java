/*
 * Read-only reply notification content: every field has a getter and none has a setter, so the
 * shown code never changes the values after the object is filled.
 */
package cn.syvovio.chcare.core.webapi.bean;

import java.io.Serializable;

/**
 * 圈子帖子回复的离线消息内容：帖子 TID、楼层 RID、楼中楼 SRID、圈子 CID、家庭 FID，
 * 回复者和被回复者的名字与内容。
 */
public class MsgThreadViewBean implements Serializable {
	private int TID;
	private int RID;
	private int SRID;
	private int CID;
	private int FID;
	/**
	 * ReplyUID is the only user ID kept; the sender and the receiver of the reply appear only by
	 * name.
	 */
	private int ReplyUID;
	private String FromUName;
	private String FromContent;
	private String ToUName;
	private String ToContent;

	public int getTID() {
		return TID;
	}

	public int getRID() {
		return RID;
	}

	public int getSRID() {
		return SRID;
	}

	public int getCID() {
		return CID;
	}

	public int getFID() {
		return FID;
	}

	public int getReplyUID() {
		return ReplyUID;
	}

	public String getFromUName() {
		return FromUName;
	}

	public String getFromContent() {
		return FromContent;
	}

	public String getToUName() {
		return ToUName;
	}

	public String getToContent() {
		return ToContent;
	}
}
