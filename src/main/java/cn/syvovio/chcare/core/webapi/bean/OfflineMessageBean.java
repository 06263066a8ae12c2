package cn.syvovio.chcare.core.webapi.bean;

import com.syvovio.common.database.annotation.PrimaryKey;

/**
 * 离线消息
 */
public class OfflineMessageBean {
	@PrimaryKey
	private int ID;

	public int getID() {
		return ID;
	}
}
