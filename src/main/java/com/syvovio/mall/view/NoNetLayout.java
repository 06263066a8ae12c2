/*
 * Centered placeholder holding one text view, created in code with id load_again. Callers attach a
 * retry listener to it and set its height to fill the content area.
 */
package com.syvovio.mall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.mhome.R;

/**
 * 没有网络时铺满内容区的提示（load_again），点一下重试。
 */
public class NoNetLayout extends LinearLayout {

	public NoNetLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		TextView text = new TextView(context);
		text.setId(R.id.load_again);
		text.setText(R.string.mall_no_net);
		addView(text);
	}

	public void setClickListner(OnClickListener listener) {
		// Looks the view up by id, so the listener goes on the text view created in the
		// constructor.
		findViewById(R.id.load_again).setOnClickListener(listener);
	}

	public void setRootHeight(int height) {
		ViewGroup.LayoutParams params = getLayoutParams();
		// Does nothing until the view has layout params, which it gets when it is added to a
		// parent or when they are set directly.
		if (params != null) {
			params.height = height;
			setLayoutParams(params);
		}
	}
}
