/*
 * Settings screen where the user hides their location or picks how often it is uploaded, saving
 * each change and applying it to the running upload task. onInit reads the cached app config and
 * user, fills the controls and then binds PollingService. The binder arrives later through
 * serviceConnection, and until then saveFrequency still saves settings but cannot add or remove
 * the upload task. The hide checkbox and the frequency radio group both lead into saveFrequency,
 * which writes the database, the session cache and LocationUploader; applyFrequency only redraws
 * the radio group.
 */
package com.syvovio.activity.where;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.bean.UserAppConfig;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.common.Logger;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.syvovio.service.PollingService;
import com.syvovio.service.task.receiver.LocationUploader;

import java.util.List;

public class SetUploadFrequencyActivity extends DataLoadingActivity implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private User user;
	private UserAppConfig userConfig;

	@ViewInject(id = R.id.back_self)
	private ImageView back;
	@ViewInject(id = R.id.witch_btn_yinsheng)
	private CheckBox btnYingshen;
	@ViewInject(id = R.id.my_radio_group)
	private RadioGroup mChecksModel;

	private PollingService pollingService;
	/**
	 * Keeps pollingService set only while the service is connected, so saveFrequency can test it
	 * for null.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			pollingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			pollingService = ((PollingService.PollingBinder) service)
					.getService();
		}
	};

	@Override
	protected void initWindow(Bundle savedInstanceState) {
		super.initWindow(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		userConfig = UserSession.CurrentFamilyCache.getAppConfig();
		user = UserSession.CurrentFamilyCache.getCurrentUser();

		initViews();
		bindPollingService();
	}

	private void bindPollingService() {
		Intent serviceIntent = new Intent(getApplicationContext(),
				PollingService.class);
		bindService(serviceIntent, serviceConnection, 1);
	}

	private void initViews() {
		// The controls are set before any listener is attached below, so showing the stored state
		// triggers no save; a checked box means the location is hidden.
		if (userConfig != null) {
			setLocationChecked(!userConfig.getIsvisible());
			applyFrequency(userConfig.getLocationUpdateTime(), !userConfig.getIsvisible());
		}else{
			// With no cached config, an empty one is used so the listeners can still read and fill
			// it.
			userConfig=new UserAppConfig();
		}
		
		mChecksModel.setOnCheckedChangeListener(this);
		back.setOnClickListener(this);

		btnYingshen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Checked means hidden, so the saved visibility is the inverse of isChecked. When
				// applyFrequency then changes the selection, onCheckedChanged runs and saves the
				// same frequency again; clearCheck reports no selection, which the frequency guard
				// ignores.
				int currentFrequency = userConfig.getLocationUpdateTime();
				saveFrequency(currentFrequency, !isChecked);
				applyFrequency(userConfig.getLocationUpdateTime(), isChecked);
			}
		});
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int ID) {
		// Any other id, including the no-selection id sent by clearCheck, leaves frequency at 0
		// and nothing is saved.
		int frequency = 0;
		switch (ID) {
		case R.id.mode_fast:
			frequency = 300000;
			break;

		case R.id.mode_slow:
			frequency = 600000;
			break;

		case R.id.mode_normal:
			frequency = 900000;
			break;

		case R.id.mode_long:
			frequency = 3600000;
			break;
		}
		
		if(frequency!=0){
			// A new frequency keeps the current visibility setting.
			saveFrequency(frequency, userConfig.getIsvisible());
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_self:
			finish();
			break;
		}
	}

	private void applyFrequency(int frequency, boolean isHidden) {
		for (int index = 0; index < mChecksModel.getChildCount(); index++) {
			mChecksModel.getChildAt(index).setEnabled(!isHidden);
		}
		
		if (isHidden) {
			mChecksModel.clearCheck();
		} else {
			// Maps a frequency to a button offset: 300000 gives 1, decremented to 0 (fast); 600000
			// gives 1 (slow); 900000 gives 2 (normal); 3600000 gives 12, then 11, capped at 3
			// (long). 0 stays 0 and selects fast.
			int index = frequency / 300000;
			if (index != 0) {
				index--;
			}
			
			if (index > 3) {
				index = 3;
			}
			
			// radio button ids follow each other in the order fast, slow, normal, long
			mChecksModel.check(R.id.mode_fast + index);
		}
	}

	private void saveFrequency(int value, boolean isVisible) {
		// The dialog is dismissed after the try/catch, so it closes on success and on failure.
		showLoadingDialog();

		try {
			userConfig.setLocationUpdateTime(value);
			userConfig.setIsvisible(isVisible);
			userConfig.setUserID(user.getID());
			// saveConfig logs its own exceptions, so a failed database write does not reach the
			// catch below and the success toast still shows.
			saveConfig(userConfig);
			UserSession.CurrentFamilyCache.setAppConfig(userConfig);
			LocationUploader.getInstance().setAppConfig(userConfig);

			// Hiding removes the periodic upload task and showing adds it back; both steps are
			// skipped while the service is unbound.
			if (!isVisible) {
				if (pollingService != null) {
					pollingService.removeTask(R.string.LocationUpLoadTask);
				}
			} else {
				if (pollingService != null) {
					pollingService.addTask(R.string.LocationUpLoadTask,LocationUploader.getInstance());
				}
			}

			ToastUtil.show(R.string.setting_ok);
		} catch (Exception ex) {
			Logger.logError(this, ex.getLocalizedMessage());
			ToastUtil.show(R.string.setting_err);
		}
		dismissLoadingDialog();
	}

	/**
	 * Inserts the config when no row exists for this userID, otherwise updates it, so each user
	 * keeps one stored config.
	 */
	private void saveConfig(UserAppConfig appConfig) {
		try {
			String where = "userID="
					+ appConfig.getUserID();
			List list = getDbManager().query(
					UserAppConfig.class, true, where, null, null, null, null);

			if (list == null || list.isEmpty()) {
				getDbManager().save(appConfig);
			} else {
				getDbManager().update(appConfig);
			}
		} catch (Exception e) {
			Logger.logException(this, e);
		}
	}

	private void setLocationChecked(boolean isYingShen) {
		if (isYingShen)
			btnYingshen.setChecked(true);
		else
			btnYingshen.setChecked(false);
	}

	@Override
	protected void onDestroy() {
		// The service is unbound while serviceConnection is still set; the references are cleared
		// afterwards.
		unbindService(serviceConnection);
		pollingService = null;
		serviceConnection = null;
		super.onDestroy();
	}

}
