/*
 * Holds one feedback submission: the app, operating system, suggestion type, user, suggestion text
 * and version values are set one by one, and the class has no getters.
 */
package cn.syvovio.chcare.core.webapi.bean;

/**
 * 意见反馈
 */
public class FeedbackBean {
	private int APPID;
	private int AppOS;
	private int SugType;
	private int UserID;
	private String UserSug;
	private int DevVer;
	private String OSVer;

	public void setAPPID(int APPID) {
		this.APPID = APPID;
	}

	public void setAppOS(int appOS) {
		this.AppOS = appOS;
	}

	public void setSugType(int sugType) {
		this.SugType = sugType;
	}

	public void setUserID(int userID) {
		this.UserID = userID;
	}

	public void setUserSug(String userSug) {
		this.UserSug = userSug;
	}

	public void setDevVer(int devVer) {
		this.DevVer = devVer;
	}

	public void setOSVer(String OSVer) {
		this.OSVer = OSVer;
	}
}
