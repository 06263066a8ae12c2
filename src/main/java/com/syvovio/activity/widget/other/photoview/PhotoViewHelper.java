/*
 * Turns touches on one view into a tap callback, a long click, pinch zoom from 1x to MAX_SCALE and
 * one-finger drag. Each event goes to a ScaleGestureDetector first and then to a GestureDetector.
 * Both act directly on the view's scale and translation properties, so the view itself holds all
 * zoom state. Translation on each axis stays within half the extra size the scale adds, and the
 * parent is kept from intercepting while the view is zoomed or more than one finger is down.
 */
package com.syvovio.activity.widget.other.photoview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * 图片视图的手势：单击通知 OnViewTapListener，长按触发视图的长按，双指缩放（1 到 3 倍），
 * 放大后单指拖动。放大时不让外层（如 ViewPager）拦截触摸。
 */
public class PhotoViewHelper {
	private static final float MAX_SCALE = 3f;

	private final View view;
	private final GestureDetector gestures;
	private final ScaleGestureDetector scaleGestures;
	private OnViewTapListener tapListener;

	public PhotoViewHelper(final View view) {
		this.view = view;
		gestures = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (tapListener != null) {
					tapListener.onViewTap(view, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				view.performLongClick();
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				float scale = view.getScaleX();
				// dx and dy are the distance moved since the last scroll event, so they are
				// subtracted. The limit is half the extra width: width 1000 at scale 2 allows
				// ±500, and at scale 1 the limit is 0, so an unzoomed view does not move.
				view.setTranslationX(clamp(view.getTranslationX() - dx, view.getWidth() * (scale - 1) / 2));
				view.setTranslationY(clamp(view.getTranslationY() - dy, view.getHeight() * (scale - 1) / 2));
				return true;
			}
		});
		scaleGestures = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The product is clamped, e.g. 2.5 × 1.5 = 3.75 becomes 3.
				float scale = Math.max(1f, Math.min(MAX_SCALE, view.getScaleX() * detector.getScaleFactor()));
				view.setScaleX(scale);
				view.setScaleY(scale);
				// Re-clamps the offset after zooming out, because a smaller scale shrinks the
				// allowed range.
				view.setTranslationX(clamp(view.getTranslationX(), view.getWidth() * (scale - 1) / 2));
				view.setTranslationY(clamp(view.getTranslationY(), view.getHeight() * (scale - 1) / 2));
				return true;
			}
		});
	}

	private static float clamp(float value, float limit) {
		return Math.max(-limit, Math.min(limit, value));
	}

	public void setOnViewTapListener(OnViewTapListener listener) {
		this.tapListener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		scaleGestures.onTouchEvent(event);
		gestures.onTouchEvent(event);
		if (view.getParent() != null) {
			view.getParent().requestDisallowInterceptTouchEvent(view.getScaleX() > 1f || event.getPointerCount() > 1);
		}
		// Always claims the event, so the detectors receive the rest of the gesture.
		return true;
	}

	public interface OnViewTapListener {
		void onViewTap(View view, float x, float y);
	}
}
