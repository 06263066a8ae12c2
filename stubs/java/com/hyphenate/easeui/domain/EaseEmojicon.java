// Stand-in for the EaseUI kit (com.hyphenate.easeui.domain.EaseEmojicon): one emoticon.
package com.hyphenate.easeui.domain;

public class EaseEmojicon {
	/**
	 * Only NORMAL here; EaseUI also has BIG_EXPRESSION.
	 */
	public enum Type {
		NORMAL
	}

	private Type type;
	private String emojiText;
	private String name;
	private String iconPath;

	public void setType(Type type) {
		this.type = type;
	}

	public void setEmojiText(String emojiText) {
		this.emojiText = emojiText;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}
}
