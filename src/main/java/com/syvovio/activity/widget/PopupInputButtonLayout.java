/*
 * Stacks an image and a plain View of the same size in a FrameLayout, so the icon is changed
 * through one child while clicks go to the other.
 */
package com.syvovio.activity.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 输入栏上的功能键：一个图标，上面盖一层接点击的按钮。
 */
public class PopupInputButtonLayout extends FrameLayout {
	private final ImageView mFucImageView;
	private final View mFucButton;

	public PopupInputButtonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFucImageView = new ImageView(context);
		mFucButton = new View(context);
		// A generated id does not clash with other generated ids or with the app's resource ids.
		mFucButton.setId(View.generateViewId());
		addView(mFucImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Added last, the button lies on top and receives touches before the image.
		addView(mFucButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getmFucButton() {
		return mFucButton;
	}

	public ImageView getmFucImageView() {
		return mFucImageView;
	}
}
