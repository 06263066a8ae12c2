// Stand-in for the Hyphenate SDK (com.hyphenate.chat.EMConversation): one user's messages with
// another user or a group, held by the in-memory ChatServer.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
	public enum EMConversationType {
		Chat, GroupChat
	}

	private final String id;
	private final EMConversationType type;
	private final List<EMMessage> messages = new ArrayList<>();

	EMConversation(String id, EMConversationType type) {
		this.id = id;
		this.type = type;
	}

	synchronized void add(EMMessage message) {
		messages.add(message);
	}

	/** The other user's name, or the group's id. */
	public String getUserName() {
		return id;
	}

	public EMConversationType getType() {
		return type;
	}

	public boolean isGroup() {
		return type == EMConversationType.GroupChat;
	}

	public synchronized List<EMMessage> getAllMessages() {
		return new ArrayList<>(messages);
	}

	public synchronized EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public synchronized int getAllMsgCount() {
		return messages.size();
	}

	public synchronized int getUnreadMsgCount() {
		int count = 0;
		for (EMMessage message : messages)
			if (message.unread)
				count++;
		return count;
	}

	public synchronized void markAllMessagesAsRead() {
		for (EMMessage message : messages)
			message.unread = false;
	}

	/** Up to pageSize messages just older than startMsgId (the newest when it is null). */
	public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
		int end = startMsgId == null ? messages.size() : 0;
		for (int i = 0; i < messages.size(); i++)
			if (messages.get(i).getMsgId().equals(startMsgId))
				end = i;
		return new ArrayList<>(messages.subList(Math.max(0, end - pageSize), end));
	}

	public synchronized void removeMessage(String msgId) {
		for (int i = messages.size() - 1; i >= 0; i--)
			if (messages.get(i).getMsgId().equals(msgId))
				messages.remove(i);
	}
}
