// Stand-in for the Hyphenate SDK (com.hyphenate.chat.EMGroupManager): the groups that the logged-in
// user belongs to on the in-memory ChatServer.
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.List;

public class EMGroupManager {
	private final EMClient client;

	EMGroupManager(EMClient client) {
		this.client = client;
	}

	public List<EMGroup> getJoinedGroupsFromServer() throws HyphenateException {
		String user = client.getCurrentUser();
		if (user == null)
			throw new HyphenateException(201, "not logged in");
		List<EMGroup> joined = new ArrayList<>();
		for (String id : ChatServer.groupsOf(user))
			joined.add(new EMGroup(id));
		return joined;
	}

	/** Groups live in memory on the server: there is nothing to load. */
	public void loadAllGroups() {
	}

	/** The group if the logged-in user is one of its members, else null. */
	public EMGroup getGroup(String groupId) {
		String user = client.getCurrentUser();
		return user != null && ChatServer.groupsOf(user).contains(groupId) ? new EMGroup(groupId) : null;
	}
}
