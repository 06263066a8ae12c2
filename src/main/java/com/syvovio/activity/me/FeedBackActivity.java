/*
 * Collects free-text feedback of at most 300 characters and posts it to the app-manager API. A
 * text watcher keeps the remaining-character counter in step with the input. The send button
 * rejects empty text. submitFeedback then reads the package version code, has buildFeedbackBean
 * pack it with the text, OS release and current user id, and sends it asynchronously behind a
 * loading dialog that the response callback closes.
 */
package com.syvovio.activity.me;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.AppManagerApi;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.bean.FeedbackBean;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

public class FeedBackActivity extends DataLoadingActivity implements View.OnClickListener {

	@ViewInject(id = R.id.backBtn)
	private ImageButton mBackBtn;

	@ViewInject(id = R.id.send)
	private Button mSendBtn;

	@ViewInject(id = R.id.word_count)
	private TextView mRemainingCountTxt;

	@ViewInject(id = R.id.feedback_edt)
	private EditText mFeedbackEdt;

	/**
	 * Shared by the LengthFilter and the counter, so changing it moves both the cap and the number
	 * shown.
	 */
	private final int maxInputLength = 300;

	private final String TAG = "FeedBackActivity";

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		// initListeners dereferences the annotated view fields, so they must already be set when
		// it runs after the base initialization.
		initListeners();
	}

	private void initListeners() {
		mBackBtn.setOnClickListener(this);
		mSendBtn.setOnClickListener(this);

		// 限制输入的文字数量
		mFeedbackEdt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxInputLength) });

		initTextWatcher();

	}

	private void initTextWatcher() {
		// Listen to changes of input field, and update remaining input number.
		mFeedbackEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Example: with 120 characters typed, remainingCount is 300 - 120 = 180; typed
				// input past the cap is cut by the LengthFilter, so for typing the count stops at
				// 0 rather than going negative.
				Integer remainingCount = maxInputLength - s.length();
				mRemainingCountTxt.setText(remainingCount.toString());

				// Notify the user when the input limit is reached.
				if (remainingCount == 0) {
					// Shown on every text change that leaves exactly 300 characters, not only the
					// first time the cap is reached.
					showToast(getResources().getString(R.string.input_count_reach_max));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			this.finish();
			break;
		case R.id.send:
			// Only an exactly empty string is refused; text made of spaces alone passes this check
			// and is sent.
			if ("".equals(mFeedbackEdt.getText().toString())) {
				showToast(this.getResources().getString(R.string.feed_back_is_null));
				return;
			}
			submitFeedback();
			break;
		default:
			break;
		}
	}

	/**
	 * 提交反馈信息
	 */
	private void submitFeedback() {
		AppManagerApi api = (AppManagerApi) ApiClientFactory.getInstance().getServer(ServerType.CHCARE_CHCAREAPPMANAGERAPI_SERVER);
		try {
			// A NameNotFoundException here skips the rest of the try, so nothing is sent and no
			// loading dialog is opened; the exception is only printed.
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			FeedbackBean feedbackBean = buildFeedbackBean(versionCode, mFeedbackEdt.getText().toString());

			showLoadingDialog();
			api.putFeedbackAsync(feedbackBean, new ResponseHandler() {

				@Override
				public Object parseResponse(ResponseBean resp, ApiRequest request) {
					return saveResult(resp, request);
				}

				public String saveResult(ResponseBean<?> responseBean, ApiRequest request) {
					// A null response gets no toast but still closes the loading dialog; a state
					// of 0 or above counts as success and a negative one as failure, and the text
					// stays in the field either way.
					if (responseBean != null) {
						if (responseBean.getState() >= 0) {
							showToast(getResources().getString(R.string.feed_back_success));
						} else {
							showToast(getResources().getString(R.string.feed_back_failed));
						}
					}
					dismissLoadingDialog();
					return null;
				}
			});
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private FeedbackBean buildFeedbackBean(int devVer, String userSug) {
		FeedbackBean feedbackBean = new FeedbackBean();
		String OSVer = Build.VERSION.RELEASE;
		// The app id, OS and suggestion type are fixed at 1 for every submission; only the user
		// id, text and versions vary.
		int APPID = 1;
		int AppOS = 1;
		int sugType = 1;
		// Requires a current user in the family cache, since getID is called on it directly.
		int userId = UserSession.CurrentFamilyCache.getCurrentUser().getID();
		feedbackBean.setAPPID(APPID);
		feedbackBean.setAppOS(AppOS);
		feedbackBean.setSugType(sugType);
		feedbackBean.setUserID(userId);
		feedbackBean.setUserSug(userSug);
		feedbackBean.setDevVer(devVer);
		feedbackBean.setOSVer(OSVer);
		return feedbackBean;
	}

	private void showToast(String msg) {
		Toast.makeText(FeedBackActivity.this.getApplication(), msg, Toast.LENGTH_SHORT).show();
	}
}
