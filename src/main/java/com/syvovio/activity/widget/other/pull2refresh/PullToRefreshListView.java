/*
 * Pull-to-refresh container around a ListView built from the same attributes; the list setters
 * pass straight to that ListView.
 */
package com.syvovio.activity.widget.other.pull2refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 可下拉刷新的 ListView。列表为空时显示 setEmptyView 给的视图（没有父视图的放到列表的位置）。
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context, attrs);
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	public void setSelection(int position) {
		getRefreshableView().setSelection(position);
	}

	public void setEmptyView(View emptyView) {
		if (emptyView.getParent() == null) {
			// Index 2 lands after the header and the list and before the footer, and weight 1
			// shares the list's space. ListView.setEmptyView then shows either the list or this
			// view, depending on whether the adapter is empty.
			addView(emptyView, 2, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		}
		getRefreshableView().setEmptyView(emptyView);
	}
}
