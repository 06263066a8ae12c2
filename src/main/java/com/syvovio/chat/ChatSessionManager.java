/*
 * Holds the app's chat session state in one lazily created instance. The loggedIn flag is set by
 * login's asynchronous callback and cleared by logout. openChat and openChatInFamily go through
 * startChatActivity. It refuses while not logged in, resolves the chat id and display name from
 * the current family cache, and starts ChatActivity with them as extras. A sparse array keyed by
 * conversation id holds one listener per id, and notifyListeners calls those whose ids it is
 * given.
 */
package com.syvovio.chat;

import com.syvovio.activity.chat.ChatActivity;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyMemberInfo;
import cn.syvovio.chcare.core.webapi.bean.User;

import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.util.StringUtils;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.model.EaseNotifier;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;

public class ChatSessionManager {
	static ChatSessionManager instance;
	public boolean loggedIn;

	protected ChatSessionManager() {
	}

	public static ChatSessionManager getInstance() {
		if (instance == null)
			synchronized (ChatSessionManager.class) {
				if (instance == null)
					instance = new ChatSessionManager();
			}
		return instance;
	}

	/**
	 * The argument u is not read; the result reflects only the shared loggedIn flag.
	 */
	public boolean isLoggedIn(User u) {
		return loggedIn;
	}

	/**
	 * Called from ChatInitializer.startChat each time initChat runs; the options argument is null.
	 */
	public void initEaseUI(Context context) {
		// 初始化环信sdk
		EaseUI.getInstance().init(context, null);
	}

	/**
	 * A null user returns at once with no login attempt. The chat ID is passed as the second login
	 * argument, after the login name from StringUtils.getLoginName. The lock covers only issuing
	 * the request, not the later callback.
	 */
	public synchronized void login(final User user, final Runnable onSuccess) {
		if (user == null)
			return;
		final String loginName = StringUtils.getLoginName(user);
		final String userId = user.getChatID();
		// The login result arrives later through this callback; loggedIn is set and onSuccess runs
		// only when it reports success.
		EMClient.getInstance().login(loginName, userId, new EMCallBack() {

			@Override
			public void onSuccess() {
				// A failure fetching joined groups from the server is only printed. Loading local
				// groups and conversations, setting the flag and running onSuccess still go ahead.
				try {
					// 加载讨论群信息
					EMClient.getInstance().groupManager()
							.getJoinedGroupsFromServer();
				} catch (HyphenateException e) {
					e.printStackTrace();
				}

				// 加载讨论群信息
				EMClient.getInstance().groupManager().loadAllGroups();
				// 加载会话对话
				EMClient.getInstance().chatManager().loadAllConversations();
				// The nickname comes from the cached current user, not from the user passed to
				// login.
				EMClient.getInstance()
						.updateCurrentUserNick(
								UserSession.CurrentFamilyCache
										.getCurrentUser().getNickName());
				Logger.logError(this, "登陆聊天服务器成功！");
				loggedIn = true;
				if (onSuccess != null) {
					onSuccess.run();
				}

			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, String error) {
				// 200: already logged in, so the chat session stands, as on success.
				if (code == 200) {
					// This calls the callback's own onSuccess, so the whole success path runs,
					// including group and conversation loading and the Runnable.
					onSuccess();
					return;
				}
				// Any other code leaves loggedIn false and never runs the Runnable; the error is
				// only logged.
				loggedIn = false;
				Logger.logError("main", "登陆聊天服务器失败！");
				Logger.logError("main", "code " + code);
				Logger.logError("main", "message " + error);
			}
		});
	}

	/**
	 * Static so it can run without creating the instance; if getInstance was never called there is
	 * nothing to log out.
	 */
	public static void logoutAll() {
		if (instance != null) {
			instance.logout();
		}
	}

	/**
	 * The flag drops before the SDK logout call, so startChatActivity refuses from then on.
	 */
	public synchronized void logout() {
		loggedIn = false;
		EMClient.getInstance().logout(true);
	}

	/**
	 * Example: user id 42 gives "u_42". A group id gives the cached family's chat ID only if the
	 * cache holds that family. A non-positive id or a missing family gives null.
	 */
	public String getChatId(int id, boolean isGroup) {
		String ret = null;
		if (id > 0) {
			if (isGroup) {
				Family f = UserSession.CurrentFamilyCache.getFamilyById(id);
				if (f != null && f.getID() == id)
					ret = f.getChatID();
			} else {
				ret = "u_" + id;
			}
		}
		return ret;
	}

	/**
	 * For a group this is the family name. For a user it is the member name within family
	 * inFamilyId. A non-positive id or a cache miss gives null.
	 */
	public String getChatName(int id, boolean isGroup, int inFamilyId) {
		String ret = null;
		if (id > 0) {
			if (isGroup) {
				Family f = UserSession.CurrentFamilyCache.getFamilyById(id);
				if (f != null && f.getID() == id)
					ret = f.getName();
			} else {
				FamilyMemberInfo fmi = UserSession.CurrentFamilyCache.getMemberInfo(inFamilyId, id);
				if(fmi!=null)
					ret = fmi.getMemberName();
			}
		}
		return ret;
	}

	public boolean openChat(Activity activity, int familyId) {
		// For a family chat, the family id serves as both the chat target and the in-family id.
		return startChatActivity(activity, familyId, true, familyId);
	}

	public boolean openChatInFamily(Activity activity, int userId, int familyId) {
		return startChatActivity(activity, userId, false, familyId);
	}

	/**
	 * Returns false and starts nothing when not logged in or when the chat id or name is null.
	 * Example: user 42 in family 7 opens ChatActivity with userId "u_42", chatType 1 and
	 * attr_inFamilyID 7. Groups use chatType 2.
	 */
	private boolean startChatActivity(Activity activity, int id,
			boolean isGroup, int inFamilyId) {
		boolean result = false;
		if (!loggedIn)
			return result;

		String userHuanxinID = getChatId(id, isGroup);
		if (userHuanxinID != null) {
			String toChatUsername = getChatName(id, isGroup, inFamilyId);
			if(toChatUsername==null)
				return result;
			result = true;
			// new chat activity
			Intent intent = new Intent(activity, ChatActivity.class);
			intent.putExtra("userNick", toChatUsername);
			intent.putExtra("chatType", isGroup ? 2 : 1);
			intent.putExtra("userId", userHuanxinID);
			intent.putExtra("attr_inFamilyID", inFamilyId);
			activity.startActivity(intent);
		}
		return result;
	}

	public void onNetworkChanged(boolean networkConntected) {
	}

	public void onSyncStateChanged(boolean state) {
	}

	public EaseNotifier getNotifier() {
		return EaseUI.getInstance().getNotifier();
	}

	/**
	 * Created on the first valid registration and null until then; the other listener methods
	 * check for that.
	 */
	private SparseArray<ChatSessionManager.ConversationUpdateListener> listeners = null;

	public void registerListener(int conversationId,
			ChatSessionManager.ConversationUpdateListener listener) {
		if (listener == null || conversationId <= 0)
			return;
		if (listeners == null)
			listeners = new SparseArray<ChatSessionManager.ConversationUpdateListener>();
		// The first listener for an id is kept. A later registration for the same id is ignored
		// until unregisterListener removes the entry.
		if (listeners.get(conversationId, null) == null)
			listeners.put(conversationId, listener);
	}

	public void unregisterListener(int conversationId) {
		if (listeners != null)
			listeners.remove(conversationId);
	}

	/**
	 * Ids without a listener are skipped, and a null list or no registrations does nothing. A
	 * repeated id notifies its listener again.
	 */
	public void notifyListeners(ArrayList<Integer> ids) {
		if (ids != null && listeners != null) {
			for (int i : ids) {
				if (listeners.get(i, null) != null)
					listeners.get(i).onConversationUpdate();
			}
		}
	}

	public static interface ConversationUpdateListener {
		public void onConversationUpdate();
	}
}
