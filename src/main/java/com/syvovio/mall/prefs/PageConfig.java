/*
 * Static screen sizes shared by mall pages, plus instance getters for the loading dialog's style
 * and layout resources.
 */
package com.syvovio.mall.prefs;

import com.syvovio.mhome.R;

/**
 * 商城页面的屏幕尺寸（由最近创建的商城页面写入）和加载对话框的主题与布局。
 */
public class PageConfig {
	public static int screenWidth;
	public static int screenHeight;
	public static int statusBarHeight;

	public int getDialogStyle() {
		return R.style.Dialog;
	}

	public int getLoadingLayout() {
		return R.layout.loadingprogress_dialog;
	}
}
