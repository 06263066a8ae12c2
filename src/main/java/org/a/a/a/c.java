package org.a.a.a;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/**
 * 商城的加载对话框：以给定主题显示一个内容视图，a() 取回该视图。
 */
public class c extends Dialog {
	private final View contentView;

	public c(Activity activity, int theme, View contentView) {
		super(activity, theme);
		this.contentView = contentView;
		setContentView(contentView);
	}

	public View a() {
		return contentView;
	}
}
