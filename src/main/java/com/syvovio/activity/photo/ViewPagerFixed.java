/*
 * ViewPager whose touch handling returns false, without paging, while disabled or when the pager
 * throws IllegalArgumentException.
 */
package com.syvovio.activity.photo;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 放缩图片用的 ViewPager：双指手势中抬起一指时 ViewPager 会因触点下标越界抛出
 * IllegalArgumentException，这里吞掉它；setEnabled(false) 时不可滑动翻页。
 */
public class ViewPagerFixed extends ViewPager {

	public ViewPagerFixed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			// isEnabled() is checked first and short-circuits, so a disabled pager never reaches
			// ViewPager's paging logic.
			return isEnabled() && super.onTouchEvent(ev);
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			// Returning false from interception leaves the gesture to the child view, such as the
			// zoomable image.
			return isEnabled() && super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}
}
