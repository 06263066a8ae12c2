package com.syvovio.mall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * PullToRefreshLayout 里的列表：setPullDown/setPullUp 打开下拉刷新、上拉加载；
 * 只有滚到顶（或底）时才能拉。
 */
public class PullListView extends ListView implements PullToRefreshLayout.Pullable {
	/**
	 * Both flags are off by default, so the list does not pull until a setter turns pulling on.
	 */
	private boolean pullDown;
	private boolean pullUp;

	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPullDown(boolean pullDown) {
		this.pullDown = pullDown;
	}

	public void setPullUp(boolean pullUp) {
		this.pullUp = pullUp;
	}

	public boolean isAtTop() {
		View first = getChildAt(0);
		// An empty list counts as being at the top. Otherwise the first item must be visible with
		// its top not cut off; for example, a top of -3 after scrolling three pixels fails.
		return getCount() == 0 || (getFirstVisiblePosition() == 0 && first != null && first.getTop() >= 0);
	}

	public boolean isAtBottom() {
		View last = getChildAt(getChildCount() - 1);
		// Works the same way at the end: the last adapter item must be on screen, with its bottom
		// within the list's height.
		return getCount() == 0 || (getLastVisiblePosition() == getCount() - 1 && last != null
				&& last.getBottom() <= getHeight());
	}

	@Override
	public boolean canPullDown() {
		return pullDown && isAtTop();
	}

	@Override
	public boolean canPullUp() {
		return pullUp && isAtBottom();
	}
}
