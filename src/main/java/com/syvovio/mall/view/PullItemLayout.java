/*
 * Frame that inflates the pull-to-refresh list layout into itself when it is built. Each getter
 * looks up the refresh layout or the list by id on every call and returns null if the layout does
 * not contain it.
 */
package com.syvovio.mall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.syvovio.mhome.R;

/**
 * 可下拉刷新的列表：PullToRefreshLayout（头部、PullListView、底部）。
 */
public class PullItemLayout extends FrameLayout {

	public PullItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.mall_pull_item_layout, this, true);
	}

	public PullToRefreshLayout getRefreshLayout() {
		return (PullToRefreshLayout) findViewById(R.id.pull_refresh_layout);
	}

	public PullListView getListView() {
		return (PullListView) findViewById(R.id.pull_list_view);
	}
}
