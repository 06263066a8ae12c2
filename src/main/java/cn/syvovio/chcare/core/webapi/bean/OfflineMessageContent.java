/*
 * Read-only offline message content. It carries both NickName and UName, and none of the String
 * fields has an initializer, so any of them may be null when a message does not fill it.
 */
package cn.syvovio.chcare.core.webapi.bean;

import java.io.Serializable;

/**
 * 家庭和圈子离线消息的内容：所涉家庭、用户及其昵称，申请或邀请的附言，点赞的帖子内容。
 */
public class OfflineMessageContent implements Serializable {
	private int FamilyID;
	private String FamilyName;
	private int UserID;
	private String NickName;
	private String UName;
	private String Remark;
	private String Content;

	public int getFamilyID() {
		return FamilyID;
	}

	public String getFamilyName() {
		return FamilyName;
	}

	public int getUserID() {
		return UserID;
	}

	public String getNickName() {
		return NickName;
	}

	public String getUName() {
		return UName;
	}

	public String getRemark() {
		return Remark;
	}

	public String getContent() {
		return Content;
	}
}
