package com.syvovio.service.task.receiver;

import android.os.Handler;

import com.syvovio.service.message.OfflineMessageHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 收到的消息交给当前设置的 Handler。
 */
public class MessageReceiver {
	private static MessageReceiver instance;
	/** 登记的离线消息处理者 */
	private final List<OfflineMessageHandler> messageHandlers = new ArrayList<OfflineMessageHandler>();
	private Handler handler;
	/** 设置页“接收通知”开关的状态 */
	private boolean notifyEnabled = true;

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
}
