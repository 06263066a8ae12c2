// Stand-in for the Hyphenate SDK (com.hyphenate.chat.EMClient): one chat login over the in-memory
// ChatServer. The app uses getInstance(); another instance acts as another device in the same JVM.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;

public class EMClient {
	private static EMClient instance;
	private volatile String currentUser;
	private final EMChatManager chatManager = new EMChatManager(this);
	private final EMGroupManager groupManager = new EMGroupManager(this);

	public static synchronized EMClient getInstance() {
		if (instance == null)
			instance = new EMClient();
		return instance;
	}

	/** Answers through the callback before it returns. */
	public void login(String userName, String password, EMCallBack callBack) {
		int error;
		synchronized (this) {
			error = currentUser != null ? 200 : ChatServer.login(this, userName, password);
			if (error == 0)
				currentUser = userName;
		}
		if (error == 0)
			callBack.onSuccess();
		else
			callBack.onError(error, error == 200 ? "already logged in" : "invalid user name or password");
	}

	public synchronized void logout(boolean unbindToken) {
		ChatServer.logout(this);
		currentUser = null;
	}

	public boolean updateCurrentUserNick(String nick) {
		String user = currentUser;
		if (user != null)
			ChatServer.setNick(user, nick);
		return user != null;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public EMChatManager chatManager() {
		return chatManager;
	}

	public EMGroupManager groupManager() {
		return groupManager;
	}
}
