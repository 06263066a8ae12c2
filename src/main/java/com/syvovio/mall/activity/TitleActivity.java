/*
 * Template for title-bar screens: onCreate runs the NetworkAwareActivity setup, then onSetupViews
 * and onLoadData in that order. setTitleLayout routes title clicks here, and the left click
 * performs back().
 */
package com.syvovio.mall.activity;

import android.os.Bundle;
import android.view.View;

import com.syvovio.mall.listener.TitleClickListener;
import com.syvovio.mall.view.TitleLayout;

import java.text.DecimalFormat;

public abstract class TitleActivity extends NetworkAwareActivity
		implements View.OnClickListener, TitleClickListener {

	protected DecimalFormat decimalFormat2 = new DecimalFormat("0.00");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupPage();
	}

	private void setupPage() {
		// Views are set up before data is loaded, so onLoadData can fill them.
		onSetupViews();
		onLoadData();
	}

	protected void onSetupViews() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void setTitleLayout(TitleLayout titleLayout) {
		titleLayout.setTitleClickListener(this);
	}

	@Override
	public void onLeftClick() {
		back();
	}

	@Override
	public void onRightClick() {

	}

	protected abstract void onLoadData();
}
