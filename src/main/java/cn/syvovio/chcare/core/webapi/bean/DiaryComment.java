package cn.syvovio.chcare.core.webapi.bean;

import com.syvovio.common.database.annotation.PrimaryKey;

/**
 * 日记评论
 */
public class DiaryComment {
	@PrimaryKey
	private int ID;

	public int getID() {
		return ID;
	}
}
