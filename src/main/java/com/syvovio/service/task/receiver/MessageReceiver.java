package com.syvovio.service.task.receiver;

import android.os.Handler;

/**
 * 收到的消息交给当前设置的 Handler。
 */
public class MessageReceiver {
	private static MessageReceiver instance;
	private Handler handler;
	/** 设置页“接收通知”开关的状态 */
	private boolean notifyEnabled = true;

	public static synchronized MessageReceiver getInstance() {
		if (instance == null) {
			instance = new MessageReceiver();
		}
		return instance;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setNotifyEnabled(boolean enabled) {
		this.notifyEnabled = enabled;
	}
}
