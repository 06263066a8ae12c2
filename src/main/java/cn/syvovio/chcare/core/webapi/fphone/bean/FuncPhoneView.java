/*
 * Read-only device entry with a long Id and a nickname; nothing here sets them.
 */
package cn.syvovio.chcare.core.webapi.fphone.bean;

/**
 * 绑定的功能机（亲情号码设备）：编号和昵称。
 */
public class FuncPhoneView {
	private long Id;
	private String NickName;

	public long getId() {
		return Id;
	}

	public String getNickName() {
		return NickName;
	}
}
