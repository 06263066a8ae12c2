/*
 * ImageView whose touches all go to a PhotoViewHelper built on itself, so zoom and drag change
 * this view's own scale and translation.
 */
package com.syvovio.activity.widget.other.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 可单击、双指缩放和拖动的 ImageView，手势见 PhotoViewHelper。
 */
public class PhotoViewImpl extends ImageView {
	private final PhotoViewHelper helper = new PhotoViewHelper(this);

	public PhotoViewImpl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnViewTapListener(PhotoViewHelper.OnViewTapListener listener) {
		helper.setOnViewTapListener(listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ImageView's own touch handling never runs, so taps are reported only through the tap
		// listener.
		return helper.onTouchEvent(event);
	}
}
