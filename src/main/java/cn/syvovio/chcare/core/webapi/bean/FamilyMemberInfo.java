package cn.syvovio.chcare.core.webapi.bean;

import com.syvovio.common.database.annotation.PrimaryKey;
import com.syvovio.common.database.annotation.Transient;

import java.io.Serializable;

/**
 * 家庭成员：所在家庭、用户、成员称呼和状态。UUID 由家庭ID和用户ID组成。
 */
public class FamilyMemberInfo implements Serializable {
	@PrimaryKey
	private String UUID;
	private int FamilyID;
	private int UserId;
	private String MemberName;
	private int MemberState;
	private double UserExp;
	@Transient
	private User UserInfo;

	public String getUUID() {
		return UUID;
	}

	public int getFamilyID() {
		return FamilyID;
	}

	public void setFamilyID(int familyID) {
		this.FamilyID = familyID;
	}

	public int getUserId() {
		return UserId;
	}

	public void setUserId(int userId) {
		this.UserId = userId;
	}

	public String getMemberName() {
		return MemberName;
	}

	public void setMemberName(String memberName) {
		this.MemberName = memberName;
	}

	public int getMemberState() {
		return MemberState;
	}

	public void setMemberState(int memberState) {
		this.MemberState = memberState;
	}

	public User getUserInfo() {
		return UserInfo;
	}

	public void setUserInfo(User userInfo) {
		this.UserInfo = userInfo;
	}

	public void initUUID() {
		UUID = FamilyID + "|" + UserId;
	}

	public double getUserExp() {
		return UserExp;
	}

	public void setUserExp(double userExp) {
		this.UserExp = userExp;
	}
}
