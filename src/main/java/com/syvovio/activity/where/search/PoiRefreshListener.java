/*
 * Turns the list's pull gestures into page changes on ShowBusRouteActivity, keeping no paging
 * state of its own.
 */
package com.syvovio.activity.where.search;

import android.widget.ListView;

import com.syvovio.activity.widget.other.pull2refresh.PullToRefreshBase;

/**
 * 搜索结果列表：下拉看上一页，上拉看下一页
 */
public class PoiRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {
	private final ShowBusRouteActivity activity;

	public PoiRefreshListener(ShowBusRouteActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		activity.previousPage();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		activity.nextPage();
	}
}
