package cn.syvovio.chcare.core.webapi.bean;

import com.syvovio.common.database.annotation.PrimaryKey;

/**
 * 离线消息
 */
public class OfflineMessageBean<T> {
	@PrimaryKey
	private int ID;
	private int Type;

	public int getID() {
		return ID;
	}

	public int getType() {
		return Type;
	}
}
