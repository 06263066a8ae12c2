/*
 * Pull-to-refresh container whose content is a ScrollView built from the same attributes. Children
 * added to this view, as from a layout, go into that ScrollView, while the base class adds its own
 * bars through LinearLayout directly.
 */
package com.syvovio.activity.widget.other.pull2refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * 可下拉刷新的 ScrollView。布局里写在它里面的子视图放进 ScrollView。
 */
public class PullRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		return new ScrollView(context, attrs);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// The index is dropped. Because ScrollView takes only one direct child, adding a second
		// child here throws.
		getRefreshableView().addView(child, params);
	}

	public boolean scrollFully(int direction) {
		return getRefreshableView().fullScroll(direction);
	}

	public void scrollToPosition(int x, int y) {
		getRefreshableView().scrollTo(x, y);
	}
}
