package com.syvovio.mall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.mhome.R;

/**
 * 没有网络时铺满内容区的提示，点一下重试。
 */
public class NoNetLayout extends LinearLayout {

	public NoNetLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		TextView text = new TextView(context);
		text.setText(R.string.mall_no_net);
		addView(text);
	}

	public void setClickListner(OnClickListener listener) {
		setOnClickListener(listener);
	}

	public void setRootHeight(int height) {
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null) {
			params.height = height;
			setLayoutParams(params);
		}
	}
}
