/*
 * Plain holder for one setting row. It has setters for all six fields but getters only for UUID,
 * FamilyID, BooleanValue and UserID.
 */
package cn.syvovio.chcare.core.webapi.bean;

import com.syvovio.common.database.annotation.PrimaryKey;

/**
 * 一项应用开关（如聊天置顶、屏蔽），以 UUID 标识，属于一个用户。
 */
public class AppSetting {
	/**
	 * Marked as primary key, so calling setUUID changes which row this object stands for.
	 */
	@PrimaryKey
	private String UUID;
	private int UserID;
	private int FamilyID;
	private boolean BooleanValue;
	private String UserName;
	private String ModelType;

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String uuid) {
		this.UUID = uuid;
	}

	public void setUserID(int userID) {
		this.UserID = userID;
	}

	public void setFamilyID(int familyID) {
		this.FamilyID = familyID;
	}

	public void setBooleanValue(boolean booleanValue) {
		this.BooleanValue = booleanValue;
	}

	public void setUserName(String userName) {
		this.UserName = userName;
	}

	public void setModelType(String modelType) {
		this.ModelType = modelType;
	}

	public int getFamilyID() {
		return FamilyID;
	}

	public boolean getBooleanValue() {
		return BooleanValue;
	}

	public int getUserID() {
		return UserID;
	}
}
