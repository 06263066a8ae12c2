/*
 * Drives the status panel for one device: it shows the reverse-geocoded address, last GPS time,
 * online state, battery level and signal strength, and forwards taps on four buttons to a
 * WhereActionListener. The constructor points a GeocodeSearch back at this object; initControler
 * must then load the icons and find the views before updatePosition is called, since the setters
 * write to those views. updatePosition stores the position and device id, starts an asynchronous
 * address lookup and fills the other fields at once; the address text is replaced later in
 * onRegeocodeSearched.
 */
package com.syvovio.activity.where;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.fphone.bean.FuncCurPosView;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.syvovio.activity.util.DateUtils2;
import com.syvovio.activity.widget.MarqueeTextView;
import com.syvovio.common.Logger;
import com.syvovio.mhome.R;

import java.util.Date;

public class WhereFuncPanel implements View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener {

	/**
	 * Stays 0 until the first non-null position arrives.
	 */
	private long devId;
	private FuncCurPosView curPos;
	private MarqueeTextView addressView;
	private TextView onlineTimeView;
	private TextView onlineStatusView;

	private TextView powerView;

	private TextView signalView;

	private Drawable unonlineIcon;
	private Drawable onlineIcon;
	private Drawable power0Icon;
	private Drawable power1Icon;
	private Drawable power2Icon;
	private Drawable power3Icon;
	/**
	 * Indexed by signal level minus one, for levels 1 to 6.
	 */
	private Drawable[] signalIcons = new Drawable[6];

	private TextView navigationView;
	private TextView settingView;
	private TextView footprintView;
	private TextView familyNumberView;

	private Context context;
	private GeocodeSearch geocodeSearch;
	private WhereActionListener listener;

	public WhereFuncPanel(Context context, WhereActionListener listener) {
		this.context = context;
		this.geocodeSearch = new GeocodeSearch(context);
		this.geocodeSearch.setOnGeocodeSearchListener(this);
		this.listener = listener;
	}

	public void initControler(View inflatView) {

		unonlineIcon = context.getResources().getDrawable(R.drawable.unonline);
		onlineIcon = context.getResources().getDrawable(R.drawable.online);
		power0Icon = context.getResources().getDrawable(R.drawable.power0_image);
		power1Icon = context.getResources().getDrawable(R.drawable.power1_image);
		power2Icon = context.getResources().getDrawable(R.drawable.power2_image);
		power3Icon = context.getResources().getDrawable(R.drawable.power3_image);
		signalIcons[0] = context.getResources().getDrawable(
				R.drawable.signal0_iamge);
		signalIcons[1] = context.getResources().getDrawable(
				R.drawable.signal1_iamge);
		signalIcons[2] = context.getResources().getDrawable(
				R.drawable.signal2_iamge);
		signalIcons[3] = context.getResources().getDrawable(
				R.drawable.signal3_iamge);
		signalIcons[4] = context.getResources().getDrawable(
				R.drawable.signal4_iamge);
		signalIcons[5] = context.getResources().getDrawable(
				R.drawable.signal5_iamge);
		// setCompoundDrawables draws a drawable at its own bounds, so each icon gets its minimum
		// size here once; with empty bounds the icons would not show.
		unonlineIcon.setBounds(0, 0, unonlineIcon.getMinimumWidth(),
				unonlineIcon.getMinimumHeight());
		onlineIcon.setBounds(0, 0, onlineIcon.getMinimumWidth(),
				onlineIcon.getMinimumHeight());
		power0Icon.setBounds(0, 0, power0Icon.getMinimumWidth(),
				power0Icon.getMinimumHeight());
		power1Icon.setBounds(0, 0, power1Icon.getMinimumWidth(),
				power1Icon.getMinimumHeight());
		power2Icon.setBounds(0, 0, power2Icon.getMinimumWidth(),
				power2Icon.getMinimumHeight());
		power3Icon.setBounds(0, 0, power3Icon.getMinimumWidth(),
				power3Icon.getMinimumHeight());

		for (int i = 0; i < signalIcons.length; i++) {
			signalIcons[i].setBounds(0, 0, signalIcons[i].getMinimumWidth(),
					signalIcons[i].getMinimumHeight());
		}

		navigationView = (TextView) inflatView
				.findViewById(R.id.linear_navigation);
		settingView = (TextView) inflatView.findViewById(R.id.linear_settingfunc);
		footprintView = (TextView) inflatView
				.findViewById(R.id.linear_footprintfunc);
		familyNumberView = (TextView) inflatView
				.findViewById(R.id.linear_family_numberfunc);
		addressView = (MarqueeTextView) inflatView.findViewById(R.id.last_addressfunc);
		onlineTimeView = (TextView) inflatView.findViewById(R.id.last_onlinetimefunc);
		onlineStatusView = (TextView) inflatView.findViewById(R.id.statu_online);

		powerView = (TextView) inflatView.findViewById(R.id.statu_power);
		signalView = (TextView) inflatView.findViewById(R.id.statu_signal);

		navigationView.setOnClickListener(this);
		settingView.setOnClickListener(this);
		footprintView.setOnClickListener(this);
		familyNumberView.setOnClickListener(this);
	}

	public void updatePosition(FuncCurPosView curPos) {
		// A null position is ignored and the panel keeps what it showed before.
		if (curPos != null) {
			// An exception from any getter or view is logged, and the remaining fields keep their
			// old values.
			try {
				this.curPos = curPos;
				this.devId = curPos.getDevId();

				this.requestAddress(new LatLng(curPos.getLat(), curPos.getLng()));

				setGpsTime(curPos.getGpsTime());
				// Any non-zero status counts as online.
				setOnlineStatus(curPos.getStatus() != 0);

				setPower(curPos.getPower());

				setSignal(curPos.getGsm());

			} catch (Exception e) {
				Logger.logError(this, e.getMessage());
			}
		}
	}

	/**
	 * The device id with an "F" prefix, e.g. devId 42 gives "F42"; before any update it is "F0".
	 */
	public String getDeviceTag() {
		return "F" + devId;
	}

	public FuncCurPosView getPosition() {
		return this.curPos;
	}

	public String getAddressText() {
		String ret = (String) addressView.getText();
		// Falls back to the generic location string when the view holds no text.
		if (ret == null) {
			ret = context.getResources().getString(R.string.locationstring);
		}
		return ret;
	}

	private void requestAddress(LatLng position) {
		// The placeholder stays until a lookup result with an address arrives; if none does, it
		// remains.
		addressView.setText(R.string.no_address);
		final LatLonPoint point = new LatLonPoint(position.latitude,
				position.longitude);
		// Asks for an address within a 500 radius of the point, in the AMAP coordinate system.
		RegeocodeQuery q = new RegeocodeQuery(point, 500f,
				GeocodeSearch.AMAP);
		geocodeSearch.getFromLocationAsyn(q);
	}

	private void setAddress(String address) {
		addressView.setText(address);
	}

	private void setGpsTime(Date gpsTime) {
		if (gpsTime != null) {
			String timemsg = DateUtils2.formatDate(gpsTime,
					"yyyy/MM/dd HH:mm");
			onlineTimeView.setText(timemsg);
		}
	}

	private void setOnlineStatus(boolean isOnline) {
		if (isOnline) {
			onlineStatusView.setText(R.string.is_online);
			onlineStatusView.setCompoundDrawables(onlineIcon, null, null, null);
		} else {
			onlineStatusView.setText(R.string.not_online);
			onlineStatusView.setCompoundDrawables(unonlineIcon, null, null,
					null);
		}
	}

	private void setPower(short power) {
		String powermsg = power + "%";
		powerView.setText(powermsg);
		// 0-9 uses power0, 10-39 power1, 40-69 power2, 70 and above power3; negative values use power0.
		if (power < 10) {
			powerView.setCompoundDrawables(power0Icon, null, null, null);
		} else if (power < 40) {
			powerView.setCompoundDrawables(power1Icon, null, null, null);
		} else if (power < 70) {
			powerView.setCompoundDrawables(power2Icon, null, null, null);
		} else {
			powerView.setCompoundDrawables(power3Icon, null, null, null);
		}
	}

	private void setSignal(short signal) {
		// Levels pair up on three labels, 1–2, 3–4 and 5–6, while each level gets its own icon;
		// e.g. 4 shows signal_3 with signalIcons[3]. Values outside 1–6 leave the previous label
		// and icon.
		switch (signal) {
		case 1:
			signalView.setText(R.string.signal_1);
			signalView.setCompoundDrawables(signalIcons[0], null, null, null);
			break;
		case 2:
			signalView.setText(R.string.signal_1);
			signalView.setCompoundDrawables(signalIcons[1], null, null, null);
			break;
		case 3:
			signalView.setText(R.string.signal_3);
			signalView.setCompoundDrawables(signalIcons[2], null, null, null);
			break;
		case 4:
			signalView.setText(R.string.signal_3);
			signalView.setCompoundDrawables(signalIcons[3], null, null, null);
			break;
		case 5:
			signalView.setText(R.string.signal_5);
			signalView.setCompoundDrawables(signalIcons[4], null, null, null);
			break;
		case 6:
			signalView.setText(R.string.signal_5);
			signalView.setCompoundDrawables(signalIcons[5], null, null, null);
			break;
		}
	}

	@Override
	public void onClick(View view) {
		// Navigation and footprint pass the "F" tag, while setting and family number pass the
		// numeric device id.
		switch (view.getId()) {
		case R.id.linear_navigation:
			listener.onNavigate(getDeviceTag());
			break;
		case R.id.linear_settingfunc:
			listener.onSetting(devId);
			break;
		case R.id.linear_footprintfunc:
			listener.onFootprint(getDeviceTag());
			break;
		case R.id.linear_family_numberfunc:
			listener.onFamilyNumber(devId);
			break;
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {

	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// A missing result or address leaves the placeholder text in place.
		if (result == null || result.getRegeocodeAddress() == null) {
			return;
		}
		String addrInfo = result.getRegeocodeAddress().getFormatAddress();
		if (addrInfo != null) {
			setAddress(addrInfo);
		}
	}
}
