/*
 * On each poll, buildBundle asks the offline message server for messages newer than the later of
 * the in-memory lastTime and the newest stored message time. It groups the messages by router type
 * and gives each registered handler only the groups whose types that handler lists. It then
 * forwards the family sync results to the Handler and, when countable messages arrived, a count
 * message as well. Any exception ends the poll with null. reset clears lastTime, so the next poll
 * relies on the stored messages again.
 */
package com.syvovio.service.task.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.OfflineMessageApi;
import cn.syvovio.chcare.core.webapi.bean.OfflineMessageBean;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.message.MessageType;

import com.syvovio.CHApplication;
import com.syvovio.common.config.AppConfig;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.mhome.R;
import com.syvovio.service.message.OfflineMessageHandler;
import com.syvovio.service.task.PeriodicTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收到的消息交给当前设置的 Handler。轮询服务每次执行时取回比已收到（和通知中心已存下）的更新的离线消息，
 * 按服务分组交给登记的处理者；通知中心的新消息数（new_notify）和家庭消息同步的结果交给 Handler，
 * 开启“接收通知”时返回通知，点开后由 MainActivity 进入通知中心。
 */
public class MessageReceiver extends PeriodicTask {
	private static MessageReceiver instance;
	/** 登记的离线消息处理者 */
	private final List<OfflineMessageHandler> messageHandlers = new ArrayList<OfflineMessageHandler>();
	private Handler handler;
	/** 设置页“接收通知”开关的状态 */
	private boolean notifyEnabled = CHApplication.getInstance().getStorage().get(AppConfig.getInstance().getReceiveNotifyKey(), true);
	/** 已收到的最新消息的时间 */
	private long lastTime = -1;

	public static synchronized MessageReceiver getInstance() {
		if (instance == null) {
			instance = new MessageReceiver();
		}
		return instance;
	}

	public void register(OfflineMessageHandler messageHandler) {
		if (!messageHandlers.contains(messageHandler)) {
			messageHandlers.add(messageHandler);
		}
	}

	public void unregister(OfflineMessageHandler messageHandler) {
		messageHandlers.remove(messageHandler);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setNotifyEnabled(boolean enabled) {
		this.notifyEnabled = enabled;
	}

	@Override
	protected int getIntervalMillis(boolean inForeground) {
		// 每次轮询都取
		return 0;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Bundle buildBundle(Date now) {
		// With no current user nothing is fetched and lastTime stays as it is.
		User user = UserSession.CurrentFamilyCache.getCurrentUser();
		if (user == null) {
			return null;
		}
		try {
			// Reads only the newest stored message, ordered by TimeStamp descending with a limit
			// of one row.
			List<OfflineMessageBean> saved = getDbSession().query(OfflineMessageBean.class, false, null, null, null, "TimeStamp desc", "1");
			// Example: lastTime 500 and a newest stored time of 800 give since 800; with nothing
			// stored and no earlier fetch, since is -1.
			long since = Math.max(lastTime, saved.isEmpty() ? -1 : saved.get(0).getTimeStamp());
			OfflineMessageApi api = (OfflineMessageApi) ApiServerProvider.ApiClientFactory.getInstance()
					.getServer(ApiServerProvider.ServerType.CHCARE_OFFLINEMESSAGE_SERVER);
			// At most 100 messages are requested per poll.
			ResponseBean<?> response = api.fetchMessages(user.getID(), since, 100, null, 0);
			List<OfflineMessageBean<?>> messages = (List<OfflineMessageBean<?>>) response.getData();
			int count = 0;
			Map<MessageType, List<OfflineMessageBean<?>>> grouped = new HashMap<MessageType, List<OfflineMessageBean<?>>>();
			// A null data list is treated as empty, so the family sync below still runs.
			for (OfflineMessageBean<?> message : messages == null ? new ArrayList<OfflineMessageBean<?>>() : messages) {
				// lastTime advances before the type check, so messages later skipped for an
				// unknown router type are not fetched again.
				lastTime = Math.max(lastTime, message.getTimeStamp());
				MessageType type;
				try {
					type = MessageType.valueOf(message.getRouterType());
				} catch (IllegalArgumentException e) {
					// 未知的路由类型，跳过这条消息
					continue;
				}
				if (!grouped.containsKey(type)) {
					grouped.put(type, new ArrayList<OfflineMessageBean<?>>());
				}
				grouped.get(type).add(message);
				// 照片墙的消息不进通知中心
				if (type != MessageType.FAMILY_PHOTOWALL_SERVICE_ROUTER) {
					count++;
				}
			}
			// Iterating a copy of the handler list lets handlers register or unregister from
			// inside handleMessages.
			for (OfflineMessageHandler messageHandler : new ArrayList<OfflineMessageHandler>(messageHandlers)) {
				// Each handler gets its own copy of the grouping, trimmed to the types it
				// declares; a handler with none of those types is not called.
				Map<MessageType, List<OfflineMessageBean<?>>> accepted = new HashMap<MessageType, List<OfflineMessageBean<?>>>(grouped);
				accepted.keySet().retainAll(Arrays.asList(messageHandler.getMsgType()));
				if (!accepted.isEmpty()) {
					messageHandler.handleMessages(accepted);
				}
			}
			// 家庭消息同步，结果交给 Handler 刷新首页
			ResponseBean<List<Message>> synced = new FamilyMessageFetchTask().doInBackground((long) user.getID());
			// A null sync result is treated as empty; each synced message is re-sent to the
			// current Handler.
			for (Message message : synced.getData() == null ? new ArrayList<Message>() : synced.getData()) {
				send(message);
			}
			// Example: three messages, one from the photo wall, give count 2, sent with what set
			// to the new_notify string id and obj holding the count.
			if (count > 0) {
				send(Message.obtain(null, R.string.new_notify, count));
				if (notifyEnabled) {
					Bundle bundle = new Bundle();
					bundle.putInt("title", R.string.app_name);
					bundle.putString("text", CHApplication.getInstance().getString(R.string.new_notify));
					bundle.putInt("actionRes", R.string.MessageServiceNotify);
					return bundle;
				}
			}
		} catch (Exception e) {
			// A failure is printed and the poll returns null, leaving lastTime at whatever the
			// loop had reached.
			e.printStackTrace();
		}
		return null;
	}

	private void send(Message message) {
		if (handler != null) {
			// Copies what, arg1, arg2 and obj into a new Message aimed at the current Handler and
			// leaves the given one untouched; with no Handler set, the message is dropped.
			handler.sendMessage(Message.obtain(handler, message.what, message.arg1, message.arg2, message.obj));
		}
	}

	@Override
	public void reset() {
		// Back to -1, so the next poll's since value comes only from the stored messages.
		lastTime = -1;
		releaseDbSession();
	}
}
