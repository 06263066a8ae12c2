/*
 * Popup window that fills the screen. A click on the root view or on the diary item first
 * dismisses it; only the diary item then starts PublishDiaryActivity with a LASTCLASS extra. The
 * owning MainActivity supplies the resources and starts the next page.
 */
package com.syvovio.activity;

import com.syvovio.activity.familydiary.PublishDiaryActivity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.syvovio.mhome.R;

/**
 * 首页底部“+”按钮弹出的窗口：写日记。发布日记页由此以 LASTCLASS=MainAddWindow 打开，发布后跳到日记列表。
 * 点窗口空白处或按返回键关闭。
 */
public class AddWindow extends PopupWindow implements View.OnClickListener {

	private MainActivity activity;

	public AddWindow(MainActivity activity) {
		// Created at MATCH_PARENT; setSizeToScreen replaces this with the exact display size in
		// pixels.
		super(LayoutInflater.from(activity).inflate(R.layout.main_add_window, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.activity = activity;
		// The listener on the root view closes the window on taps that no child handles.
		getContentView().setOnClickListener(this);
		getContentView().findViewById(R.id.add_diary).setOnClickListener(this);
	}

	/**
	 * 窗口铺满屏幕
	 */
	public void setSizeToScreen() {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		setWidth(dm.widthPixels);
		setHeight(dm.heightPixels);
	}

	/**
	 * 在给定页面之上显示
	 */
	public void showAddWindow(View parent) {
		showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	public void close() {
		dismiss();
	}

	@Override
	public void onClick(View v) {
		// Closes before checking which view was clicked, so every click dismisses the window.
		close();
		if (v.getId() == R.id.add_diary) {
			Intent intent = new Intent(activity, PublishDiaryActivity.class);
			// This marker tells the publish page that it was opened from this popup.
			intent.putExtra("LASTCLASS", "MainAddWindow");
			activity.startActivity(intent);
		}
	}
}
