// Stand-in for the Hyphenate SDK (com.hyphenate.chat.EMMessage): a text message with int
// attributes; the sender keeps it, each receiver gets a copy.
package com.hyphenate.chat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage {
	/**
	 * Unlike the SDK's ChatType, there is no ChatRoom type here.
	 */
	public enum ChatType {
		Chat, GroupChat
	}

	public enum Direct {
		SEND, RECEIVE
	}

	/**
	 * Unlike the SDK's Status, there is no INPROGRESS here: ChatServer sets SUCCESS or FAIL before
	 * sendMessage returns.
	 */
	public enum Status {
		CREATE, SUCCESS, FAIL
	}

	private final String msgId;
	private final String to;
	private final EMTextMessageBody body;
	private final Map<String, Object> attributes = new HashMap<>();
	private ChatType chatType = ChatType.Chat;
	private Direct direct = Direct.SEND;
	String from;
	long msgTime = System.currentTimeMillis();
	Status status = Status.CREATE;
	boolean unread;

	private EMMessage(String msgId, String to, EMTextMessageBody body) {
		this.msgId = msgId;
		this.to = to;
		this.body = body;
	}

	/** A text message to a user name or, with ChatType.GroupChat set, to a group id. */
	public static EMMessage createTxtSendMessage(String content, String toChatUsername) {
		return new EMMessage(UUID.randomUUID().toString(), toChatUsername, new EMTextMessageBody(content));
	}

	EMMessage receivedCopy() {
		EMMessage copy = new EMMessage(msgId, to, body);
		copy.attributes.putAll(attributes);
		copy.chatType = chatType;
		copy.direct = Direct.RECEIVE;
		copy.from = from;
		copy.msgTime = msgTime;
		copy.status = status;
		copy.unread = true;
		return copy;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public EMTextMessageBody getBody() {
		return body;
	}

	public void setAttribute(String name, int value) {
		attributes.put(name, value);
	}

	public int getIntAttribute(String name, int defaultValue) {
		Object value = attributes.get(name);
		return value instanceof Integer ? (Integer) value : defaultValue;
	}

	public String getMsgId() {
		return msgId;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public Direct direct() {
		return direct;
	}

	public Status status() {
		return status;
	}
}
