/*
 * WebView that tells PullToRefreshLayout when a pull may start: down at the top, up at the bottom,
 * and neither while the page has set inTouch.
 */
package com.syvovio.activity.widget.other.pull2webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.syvovio.mall.view.PullToRefreshLayout;

/**
 * PullToRefreshLayout 里的网页：页顶可下拉，页底可上拉。页面用 setInTouch(true) 告知手指正按在
 * 自己处理滑动的元素上，这时两向都不可拉。
 */
public class PullableWebView extends WebView implements PullToRefreshLayout.Pullable {
	private boolean inTouch;

	public PullableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInTouch(boolean inTouch) {
		this.inTouch = inTouch;
	}

	@Override
	public boolean canPullDown() {
		return !inTouch && getScrollY() == 0;
	}

	@Override
	public boolean canPullUp() {
		// canScrollVertically(1) is false once the page cannot scroll further down.
		return !inTouch && !canScrollVertically(1);
	}
}
