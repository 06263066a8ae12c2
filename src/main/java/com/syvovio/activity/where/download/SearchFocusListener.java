/*
 * Shows the activity's clear button while the search box has focus and removes it from layout with
 * GONE otherwise.
 */
package com.syvovio.activity.where.download;

import android.view.View;

/**
 * 城市搜索框有焦点时显示清除按钮
 */
public class SearchFocusListener implements View.OnFocusChangeListener {
	private final BaiduOfflineMapActivity activity;

	public SearchFocusListener(BaiduOfflineMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		activity.clearButton.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
	}
}
