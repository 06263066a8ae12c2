/*
 * Dialog built around a view the caller supplies. The constructor sets that view as the content
 * and keeps the same reference for getContentView.
 */
package com.syvovio.mall.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/**
 * 商城的加载对话框：以给定主题显示一个内容视图，getContentView() 取回该视图。
 */
public class LoadingDialog extends Dialog {
	private final View contentView;

	public LoadingDialog(Activity activity, int theme, View contentView) {
		super(activity, theme);
		this.contentView = contentView;
		setContentView(contentView);
	}

	public View getContentView() {
		return contentView;
	}
}
