/*
 * Holds one emoticon keyed by ID. The four-argument constructor fills every field. Only the icon
 * URI and the text have getters, so the ID and set ID are never read back here.
 */
package cn.syvovio.chcare.core.webapi.bean;

import com.syvovio.common.database.annotation.PrimaryKey;

/**
 * 表情：所属表情组、图片 URI 和对应的文字。
 */
public class EmoticonBean {
	@PrimaryKey
	private int ID;
	private long setId;
	private String iconUri;
	private String content;

	public EmoticonBean() {
	}

	public EmoticonBean(int id, long setId, String iconUri, String content) {
		this.ID = id;
		this.setId = setId;
		this.iconUri = iconUri;
		this.content = content;
	}

	public String getIconUri() {
		return iconUri;
	}

	public String getContent() {
		return content;
	}
}
