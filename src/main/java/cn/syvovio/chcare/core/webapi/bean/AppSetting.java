package cn.syvovio.chcare.core.webapi.bean;

import com.syvovio.common.database.annotation.PrimaryKey;

/**
 * 一项应用开关（如聊天置顶、屏蔽），以 UUID 标识，属于一个用户。
 */
public class AppSetting {
	@PrimaryKey
	private String UUID;
	private int UserID;
	private int FamilyID;
	private boolean BooleanValue;

	public String getUUID() {
		return UUID;
	}

	public int getFamilyID() {
		return FamilyID;
	}

	public boolean getBooleanValue() {
		return BooleanValue;
	}
}
