/*
 * Vertical LinearLayout holding a header, a content view from the subclass, and a footer. At each
 * ACTION_DOWN, dispatchTouchEvent notes whether the content can scroll further. At ACTION_UP it
 * decides from the total vertical move whether a refresh starts. The refreshing flag then blocks
 * new starts until onRefreshComplete() clears it, hides both bars and runs the one-shot load-more
 * listener. Touch events always still reach the content.
 */
package com.syvovio.activity.widget.other.pull2refresh;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.mhome.R;

/**
 * 可下拉刷新、上拉加载的容器：上为刷新头，中为内容 T，下为加载尾。手指在内容顶端下拉或在底端上拉，
 * 松开时移动超过 60dp 就显示刷新头（尾）并通知 OnRefreshListener；onRefreshComplete() 收起它们。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	/** BOTH 两向都可拉（默认）；PULL_FROM_END 只可上拉；MANUAL_REFRESH_ONLY 不可拉。 */
	public enum Mode {
		BOTH, PULL_FROM_END, MANUAL_REFRESH_ONLY
	}

	private final T refreshableView;
	private final LoadingLayout header;
	private final LoadingLayout footer;
	private final float threshold;
	private Mode mode = Mode.BOTH;
	private OnRefreshListener<T> refreshListener;
	private OnLoadMoreListener loadMoreListener;
	private float downY;
	private boolean atStart;
	private boolean atEnd;
	private boolean refreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// 60dp in pixels, e.g. density 3 gives 180.
		threshold = 60 * getResources().getDisplayMetrics().density;
		header = new LoadingLayout(context, R.string.pull_down_refreshing_label);
		footer = new LoadingLayout(context, R.string.loading);
		refreshableView = createRefreshableView(context, attrs);
		// The content is built from this container's attributes, so it would otherwise carry the
		// same id read from the layout.
		refreshableView.setId(View.NO_ID);
		// super.addView bypasses subclass overrides such as PullRefreshScrollView's, which would
		// put these views inside the content. The content gets height 0 with weight 1, so it takes
		// the space the header and footer leave.
		super.addView(header, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		super.addView(footer, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.refreshListener = listener;
	}

	/**
	 * 下一次 onRefreshComplete() 时调用一次，然后撤下。
	 */
	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		this.loadMoreListener = listener;
	}

	public LoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
		// includeStart does not change the result: a call with includeEnd true gets the footer,
		// and every other call gets the header.
		return includeEnd ? footer : header;
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.setVisibility(GONE);
		footer.setVisibility(GONE);
		// The listener is cleared before it runs, so it can register the next one.
		OnLoadMoreListener listener = loadMoreListener;
		loadMoreListener = null;
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			atStart = !refreshableView.canScrollVertically(-1);
			atEnd = !refreshableView.canScrollVertically(1);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP && !refreshing && refreshListener != null) {
			float dy = ev.getY() - downY;
			// Example with threshold 180: down at y 100 and up at y 320 give dy 220. If the
			// content was at its top at ACTION_DOWN and mode is BOTH, the header shows. Pulling up
			// works in BOTH and PULL_FROM_END.
			if (dy > threshold && atStart && mode == Mode.BOTH) {
				refreshing = true;
				header.setVisibility(VISIBLE);
				refreshListener.onPullDownToRefresh(this);
			} else if (-dy > threshold && atEnd && mode != Mode.MANUAL_REFRESH_ONLY) {
				refreshing = true;
				footer.setVisibility(VISIBLE);
				refreshListener.onPullUpToRefresh(this);
			}
		}
		super.dispatchTouchEvent(ev);
		// Returns true even when no child handled the event, so this view still gets the rest of
		// the gesture, including ACTION_UP.
		return true;
	}

	/** 刷新头（尾）：一行文字，前面可放一个图标。 */
	public static class LoadingLayout extends TextView {
		LoadingLayout(Context context, int textId) {
			super(context);
			setText(textId);
			setGravity(Gravity.CENTER);
			int padding = (int) (12 * getResources().getDisplayMetrics().density);
			setPadding(0, padding, 0, padding);
			setVisibility(GONE);
		}

		public void setLoadingDrawable(Drawable drawable) {
			setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		}
	}

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}
}
