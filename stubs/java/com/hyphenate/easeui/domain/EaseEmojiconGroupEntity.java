// Stand-in for the EaseUI kit (com.hyphenate.easeui.domain.EaseEmojiconGroupEntity): a set of
// emoticons with its icon.
package com.hyphenate.easeui.domain;

import java.util.List;

public class EaseEmojiconGroupEntity {
	private final int icon;
	private final List<EaseEmojicon> emojiconList;

	public EaseEmojiconGroupEntity(int icon, List<EaseEmojicon> emojiconList) {
		this.icon = icon;
		this.emojiconList = emojiconList;
	}
}
