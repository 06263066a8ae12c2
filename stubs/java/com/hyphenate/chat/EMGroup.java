// Stand-in for the Hyphenate SDK (com.hyphenate.chat.EMGroup): a chat group, here a family's.
package com.hyphenate.chat;

public class EMGroup {
	private final String groupId;

	EMGroup(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupId() {
		return groupId;
	}
}
