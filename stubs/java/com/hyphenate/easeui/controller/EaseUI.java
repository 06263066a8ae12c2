// Stand-in for the EaseUI kit (com.hyphenate.easeui.controller.EaseUI): holds the notifier.
package com.hyphenate.easeui.controller;

import android.content.Context;

import com.hyphenate.easeui.model.EaseNotifier;

public class EaseUI {
	private static EaseUI instance;
	private EaseNotifier notifier;

	public static synchronized EaseUI getInstance() {
		if (instance == null)
			instance = new EaseUI();
		return instance;
	}

	/** The app passes no options. The notifier posts through the application that called last. */
	public synchronized boolean init(Context context, Object options) {
		notifier = new EaseNotifier(context.getApplicationContext());
		return true;
	}

	public synchronized EaseNotifier getNotifier() {
		return notifier;
	}
}
