/*
 * Builds a title bar in code as a RelativeLayout with three children: a back button pinned left, a
 * title centred in the whole bar, and a right button pinned right that starts hidden. Callers
 * reach the children through the getters or the click setters. The fixed resource ids also let
 * other code find them with findViewById.
 */
package com.syvovio.activity.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvovio.mhome.R;

/**
 * 页面标题栏：左边返回按钮，中间标题，右边按钮（默认隐藏）。
 */
public class ActivityHeaderLayout extends RelativeLayout {
	private final Button mBtnBack;
	private final TextView mTitleView;
	private final Button mBtnRt;

	public ActivityHeaderLayout(Context context) {
		this(context, null);
	}

	public ActivityHeaderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The bar colour is fixed here and is not read from attrs.
		setBackgroundColor(Color.rgb(0x2e, 0x8b, 0x57));
		mBtnBack = new Button(context);
		mBtnBack.setId(R.id.header_btnback);
		mBtnBack.setText(R.string.header_back);
		// Each child gets its own LayoutParams, so the rules added for one view do not affect
		// another.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_LEFT);
		lp.addRule(CENTER_VERTICAL);
		addView(mBtnBack, lp);
		mTitleView = new TextView(context);
		mTitleView.setId(R.id.header_titletxt);
		mTitleView.setTextColor(Color.WHITE);
		// The float setTextSize takes scaled pixels, so 18 follows the user's font scale.
		mTitleView.setTextSize(18);
		mTitleView.setGravity(Gravity.CENTER);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_IN_PARENT);
		addView(mTitleView, lp);
		mBtnRt = new Button(context);
		mBtnRt.setId(R.id.header_btnrt);
		// Callers must make this button visible themselves before it shows.
		mBtnRt.setVisibility(View.GONE);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.addRule(CENTER_VERTICAL);
		addView(mBtnRt, lp);
	}

	public View getmBtnBack() {
		return mBtnBack;
	}

	public TextView getmTitleView() {
		return mTitleView;
	}

	public Button getmBtnRt() {
		return mBtnRt;
	}

	public void setTitle(int resId) {
		mTitleView.setText(resId);
	}

	public void setTitle(String title) {
		mTitleView.setText(title);
	}

	public void setLeftButtonClicklistener(OnClickListener listener) {
		mBtnBack.setOnClickListener(listener);
	}

	public void setRightButtonClicklistener(OnClickListener listener) {
		mBtnRt.setOnClickListener(listener);
	}
}
