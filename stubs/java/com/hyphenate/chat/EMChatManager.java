// Stand-in for the Hyphenate SDK (com.hyphenate.chat.EMChatManager): the logged-in user's
// conversations on the in-memory ChatServer, sending, and the message listeners.
package com.hyphenate.chat;

import android.os.Handler;
import android.os.Looper;

import com.hyphenate.EMMessageListener;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
	private final EMClient client;
	private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();

	EMChatManager(EMClient client) {
		this.client = client;
	}

	public void addMessageListener(EMMessageListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeMessageListener(EMMessageListener listener) {
		listeners.remove(listener);
	}

	/** Conversations live in memory on the server: there is nothing to load. */
	public void loadAllConversations() {
	}

	public Map<String, EMConversation> getAllConversations() {
		String user = client.getCurrentUser();
		if (user == null)
			return new LinkedHashMap<>();
		synchronized (ChatServer.class) {
			return new LinkedHashMap<>(ChatServer.conversationsOf(user));
		}
	}

	/** The conversation with a user or group, or null when none was held. */
	public EMConversation getConversation(String id) {
		return getAllConversations().get(id);
	}

	public boolean deleteConversation(String id, boolean deleteMessages) {
		String user = client.getCurrentUser();
		if (user == null)
			return false;
		synchronized (ChatServer.class) {
			ChatServer.conversationsOf(user).remove(id);
		}
		return true;
	}

	/** Sends from the logged-in user; the message's status tells SUCCESS or FAIL on return. */
	public void sendMessage(EMMessage message) {
		message.from = client.getCurrentUser();
		message.msgTime = System.currentTimeMillis();
		if (message.from == null)
			message.status = EMMessage.Status.FAIL;
		else
			ChatServer.send(message);
	}

	void notifyReceived(final EMMessage message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (EMMessageListener listener : listeners)
					listener.onMessageReceived(Collections.singletonList(message));
			}
		});
	}
}
