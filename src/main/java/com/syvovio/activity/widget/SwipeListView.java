package com.syvovio.activity.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * 列表项可横向滑动的列表: 每行的内容比列表宽出 rightViewWidth, 向左滑动即横向滚动该行, 露出右侧的视图(如删除).
 * 子类在 onTouchEvent 里决定哪些触摸交给 handleSwipeTouch.
 */
public class SwipeListView extends ListView {

	private int rightViewWidth;
	/** 露出右侧视图的行 */
	private View shownView;
	/** 当前手势按下的行 */
	private View touchedView;
	private float downX;
	private float downY;
	/** 手势的方向: null 未定, true 横向, false 竖向 */
	private Boolean horizontal;
	private boolean tracking;
	private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

	public SwipeListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeListView(Context context) {
		super(context);
	}

	public void setRightViewWidth(int rightViewWidth) {
		this.rightViewWidth = rightViewWidth;
	}

	/**
	 * Forgets the last gesture's row and direction; a gesture under way is kept.
	 */
	public void resetSwipeState() {
		if (!tracking) {
			horizontal = null;
			touchedView = null;
		}
	}

	/**
	 * A horizontal drag scrolls the touched row between 0 and rightViewWidth and is consumed; on
	 * release the row opens if it is more than half open, else it closes. Other gestures get the
	 * list's own handling.
	 */
	public boolean handleSwipeTouch(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			tracking = true;
			downX = ev.getX();
			downY = ev.getY();
			touchedView = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
			if (shownView != touchedView) {
				hideRightView();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			if (horizontal == null && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
				horizontal = touchedView != null && Math.abs(dx) > Math.abs(dy);
				if (horizontal) {
					// The list stops its own press and long-press handling.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
			}
			if (Boolean.TRUE.equals(horizontal)) {
				int start = touchedView == shownView ? rightViewWidth : 0;
				touchedView.scrollTo(Math.max(0, Math.min(rightViewWidth, start - (int) dx)), 0);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			if (Boolean.TRUE.equals(horizontal)) {
				if (touchedView.getScrollX() > rightViewWidth / 2) {
					touchedView.scrollTo(rightViewWidth, 0);
					shownView = touchedView;
				} else {
					touchedView.scrollTo(0, 0);
					shownView = null;
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	public void hideRightView() {
		if (shownView != null) {
			shownView.scrollTo(0, 0);
			shownView = null;
		}
	}

	/**
	 * The opened row was deleted: its view is closed before the list reuses it.
	 */
	public void onItemDeleted() {
		touchedView = null;
		hideRightView();
	}
}
