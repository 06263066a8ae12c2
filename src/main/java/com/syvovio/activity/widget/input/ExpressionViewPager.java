/*
 * A pager that tells its listener once it has a real size, so page content can be laid out against
 * the measured width and height.
 */
package com.syvovio.activity.widget.input;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 表情页的 ViewPager：量出大小后调用 OnInitListener，好按大小排出每页的表情。
 */
public class ExpressionViewPager extends ViewPager {
	private OnInitListener initListener;

	public ExpressionViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnInitListener(OnInitListener listener) {
		this.initListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// This runs on every change to a non-zero size, so the listener may fire more than once.
		if (w > 0 && h > 0 && initListener != null) {
			initListener.onInit();
		}
	}

	public interface OnInitListener {
		void onInit();
	}
}
