/*
 * Controls the info panel for a position: it shows a nickname, the last address and the last
 * online time, and hands taps on its buttons to GoWhereActivity. bindView must run before the
 * setters, since it looks up each view and registers this object as click listener; setActivity
 * must run before any tap, because onClick calls the activity directly. Two alternative menus
 * offer some of the same actions, and setUpperMenuVisible shows only one of them.
 */
package com.syvovio.activity.where;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.bean.Location;

import com.syvovio.activity.widget.MarqueeTextView;
import com.syvovio.mhome.R;

public class WhereInfoPanel implements View.OnClickListener {

	private GoWhereActivity activity;
	private Context context;

	private Location location;
	private LinearLayout upperMenu;
	private LinearLayout upperMenuFunc;
	private TextView nicknameView;
	private MarqueeTextView lastAddressView;
	private TextView lastOnlineView;
	private TextView settingView;
	private TextView refreshView;
	private TextView shareView;
	private TextView footprintView;
	private TextView refreshFView;
	private TextView footprintFView;
	private TextView navigationView;

	/**
	 * Default kept until setNickname replaces it.
	 */
	private String nickname = "my position";
	private String deviceId;


	public WhereInfoPanel(Context context) {
		this.context = context;
	}

	public void bindView(View inflatView, String deviceId) {

		nicknameView = (TextView) inflatView.findViewById(R.id.nicknames);
		lastAddressView = (MarqueeTextView) inflatView
				.findViewById(R.id.last_address);
		lastOnlineView = (TextView) inflatView.findViewById(R.id.last_online);
		refreshView = (TextView) inflatView.findViewById(R.id.linear_refresh);
		refreshFView = (TextView) inflatView.findViewById(R.id.linear_refreshf);
		shareView = (TextView) inflatView.findViewById(R.id.linear_share);
		footprintView = (TextView) inflatView
				.findViewById(R.id.linear_footprint);
		footprintFView = (TextView) inflatView
				.findViewById(R.id.linear_footprintf);
		settingView = (TextView) inflatView.findViewById(R.id.linear_setting);
		navigationView = (TextView) inflatView
				.findViewById(R.id.linear_navigation);
		settingView.setOnClickListener(this);
		refreshView.setOnClickListener(this);
		refreshFView.setOnClickListener(this);
		shareView.setOnClickListener(this);
		footprintView.setOnClickListener(this);
		footprintFView.setOnClickListener(this);
		navigationView.setOnClickListener(this);

		upperMenu = (LinearLayout) inflatView.findViewById(R.id.upper_menu);
		upperMenuFunc = (LinearLayout) inflatView
				.findViewById(R.id.upper_menuf);

		// The device id given here is used by the refresh, footprint and navigation taps until
		// setDeviceId changes it.
		this.deviceId = deviceId;

		DisplayMetrics metric = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metric);
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Exactly one of the two menus is visible after each call.
	 */
	public void setUpperMenuVisible(boolean myVisible) {
		if (myVisible) {
			upperMenu.setVisibility(View.VISIBLE);
			upperMenuFunc.setVisibility(View.GONE);
		} else {
			upperMenu.setVisibility(View.GONE);
			upperMenuFunc.setVisibility(View.VISIBLE);
		}
	}

	public void setNickname(String nickname) {
		nicknameView.setText(nickname);
		this.nickname = nickname;
	}

	public void setLocation(Location location) {
		this.location = location;
		// A null location clears the address text instead of leaving the old address.
		lastAddressView.setText(this.location == null ? "" : this.location
				.getAddr());
	}

	public void setActivity(GoWhereActivity activity) {
		this.activity = activity;
	}

	public void setLastOnline(String lastTime) {
		lastOnlineView.setText(lastTime);
	}

	public Location getLocation() {
		return this.location;
	}

	@Override
	public void onClick(View v) {
		// Refresh and footprint each have two button ids, one per menu, that lead to the same
		// action.
		switch (v.getId()) {
		case R.id.linear_setting:
			activity.openUploadFrequency();
			break;
		case R.id.linear_refresh:
		case R.id.linear_refreshf:
			activity.requestLocationFor(deviceId);
			break;

		case R.id.linear_share:
			activity.showSelfAddress();
			break;

		case R.id.linear_navigation:
			navigate();
			break;

		case R.id.linear_footprint:
		case R.id.linear_footprintf:
			activity.onFootprint(deviceId);
			break;

		}
	}

	/**
	 * Navigation always targets the device id current at the moment of the tap.
	 */
	private void navigate() {
		activity.navigateTo(deviceId);
	}
}
