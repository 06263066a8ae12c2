// Stand-in for the Hyphenate chat cloud: accounts, groups and the stored conversations of every chat
// user, in memory, shared by all EMClient instances of this JVM. The app's own server puts family
// members into their family's chat group with joinGroup.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ChatServer {
	private static final Map<String, String> passwords = new HashMap<>();
	private static final Map<String, String> nicks = new HashMap<>();
	private static final Map<String, Set<String>> groups = new HashMap<>();
	private static final Map<String, Map<String, EMConversation>> conversations = new HashMap<>();
	private static final List<EMClient> online = new ArrayList<>();

	private ChatServer() {
	}

	/** Adds a user to a group, making the group on first use. */
	public static synchronized void joinGroup(String groupId, String userName) {
		groups.computeIfAbsent(groupId, id -> new LinkedHashSet<>()).add(userName);
	}

	/** Makes the account on its first login; later logins must bring the same password. 0 = logged in. */
	static synchronized int login(EMClient client, String user, String password) {
		if (user == null || user.isEmpty())
			return 101;
		if (password == null || password.isEmpty())
			return 102;
		String known = passwords.putIfAbsent(user, password);
		if (known != null && !known.equals(password))
			return 202;
		online.add(client);
		return 0;
	}

	static synchronized void logout(EMClient client) {
		online.remove(client);
	}

	static synchronized void setNick(String user, String nick) {
		nicks.put(user, nick);
	}

	/** The nickname the user last set, else the user name. */
	public static synchronized String getNick(String user) {
		String nick = nicks.get(user);
		return nick != null ? nick : user;
	}

	static synchronized Map<String, EMConversation> conversationsOf(String user) {
		return conversations.computeIfAbsent(user, u -> new LinkedHashMap<>());
	}

	static synchronized Set<String> groupsOf(String user) {
		Set<String> ids = new LinkedHashSet<>();
		for (Map.Entry<String, Set<String>> group : groups.entrySet())
			if (group.getValue().contains(user))
				ids.add(group.getKey());
		return ids;
	}

	/**
	 * Stores the sent message in the sender's conversation and a received copy in each receiver's,
	 * then tells the receivers' logged-in clients. A group message from a non-member fails.
	 */
	static synchronized void send(EMMessage message) {
		String from = message.getFrom(), to = message.getTo();
		boolean toGroup = message.getChatType() == EMMessage.ChatType.GroupChat;
		Set<String> receivers = toGroup ? groups.get(to) : Collections.singleton(to);
		boolean delivered = receivers != null && (!toGroup || receivers.contains(from));
		message.status = delivered ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL;
		store(from, to, message);
		if (!delivered)
			return;
		for (String user : receivers) {
			if (user.equals(from))
				continue;
			EMMessage copy = message.receivedCopy();
			store(user, toGroup ? to : from, copy);
			for (EMClient client : online)
				if (user.equals(client.getCurrentUser()))
					client.chatManager().notifyReceived(copy);
		}
	}

	private static void store(String user, String conversationId, EMMessage message) {
		EMConversation.EMConversationType type = message.getChatType() == EMMessage.ChatType.GroupChat
				? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat;
		conversationsOf(user).computeIfAbsent(conversationId, id -> new EMConversation(id, type)).add(message);
	}
}
