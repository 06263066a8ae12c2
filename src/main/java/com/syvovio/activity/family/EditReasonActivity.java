/*
 * Lets the user write a message for a family request and send it either as an application to join
 * or as an invitation, chosen by the "applyType" extra (10 join, 11 invite). onInit keeps the
 * intent extras, then initViews sets up the header with a send button and prefills the text with a
 * greeting plus the user's nickname or name. Sending trims and validates the text, calls FamilyApi
 * join or invite, and finishWithResult returns 100 with the original extras on success or 110 on
 * failure, then finishes.
 */
package com.syvovio.activity.family;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.FamilyApi;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.User;
import cn.syvovio.chcare.core.webapi.family.FamilySaveHandler;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.DisplayUtil;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ActivityHeaderLayout;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.channel.StatsHelper;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;
import com.syvovio.util.StringUtils;

/**
 * 
 * 加入家庭原因
 *
 */
public class EditReasonActivity extends DataLoadingActivity implements
		View.OnClickListener {

	@ViewInject(id = R.id.edit_request_join)
	private EditText mEdit;// 原因
	/**
	 * Launch extras, read for applyType, familyId and userName, and handed back unchanged to the
	 * caller on success.
	 */
	private Bundle extras;

	@ViewInject(id = R.id.title_layt)
	private ActivityHeaderLayout titleLayout;
	
	private FamilyApi familyApi = (FamilyApi) ApiServerProvider.ApiClientFactory.getInstance()
			.getServer(ApiServerProvider.ServerType.CHCARE_FAMILY_SERVER);

	@Override
	protected void onInit(Bundle savedInstanceState) {

		super.onInit(savedInstanceState);
		extras = this.getIntent().getExtras();

		initViews();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {

		titleLayout.getmTitleView().setText(R.string.family_msg);
		titleLayout.getmBtnBack().setOnClickListener(this);
		titleLayout.getmBtnRt().setOnClickListener(this);
		titleLayout.getmBtnRt().setVisibility(View.VISIBLE);
		titleLayout.getmBtnRt()
				.setWidth(DisplayUtil.dpToPx(this, 60.0f));
		titleLayout.getmBtnRt().setText(R.string.send);

		findViewById(R.id.btn_clear_edit).setOnClickListener(this);

		// Prefilled text ends with the user's name; the selection puts the cursor at its end so
		// the user can keep typing.
		String reason = buildDefaultReason();
		mEdit.setText(reason);
		mEdit.setSelection(reason.length());
	}

	/**
	 * Build default reason string.
	 * @return Prefix text + current user's name.
	 */
	private String buildDefaultReason() {
		final String defaultReason = getResources().getString(R.string.i_am);
		final User cachedUser = UserSession.CurrentFamilyCache.getCurrentUser();
		// The nickname wins whenever it is non-null, even if empty; only a null nickname falls
		// back to the account name.
		String sendReason = cachedUser.getNickName() == null ? (defaultReason + cachedUser
				.getName()) : (defaultReason + cachedUser.getNickName());
		return sendReason;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.header_btnback: //返回键
			finish();
			break;
		case R.id.header_btnrt: //发送键
			// Trimmed before validation and sending, so leading and trailing spaces neither count
			// toward the limit nor reach the server.
			final String reason = mEdit.getText().toString().trim();
			if (validateReason(reason)) {
				int applyType = extras.getInt("applyType");
				// A missing applyType reads as 0, matching neither branch, so the tap then only
				// validates.
				if (applyType == 10)//申请加入家庭组
					requestJoin(reason);
				else
					if (applyType == 11)
						requestInvite(reason);
			}
			break;
		case R.id.btn_clear_edit: //清空内容
			mEdit.setText("");
			break;
		}

	}

	/**
	 * Do request for user to join specific family.
	 * 
	 * @param reason user's reason of joining.
	 */
	private void requestJoin(final String reason) {

		showLoadingDialog();
		// Reads 0 if the caller supplied no familyId.
		int familyId = extras.getInt("familyId");
		
		familyApi.join(familyId, null, reason, new FamilySaveHandler() {
			
			@Override
			public Object parseResponse(ResponseBean response, ApiRequest apiRequest) {
				return handleJoinResponse(response, apiRequest);
			}
			
			public String handleJoinResponse(ResponseBean<?> response,
					ApiRequest apiRequest) {
				finishWithResult(response,"doJoin");
				return null;
			}
		});
	}

	/**
	 * Do request for inviting specific user to join specified family.
	 * 
	 * @param reason
	 *          Reason of joining family.
	 */
	private void requestInvite(final String reason) {
		showLoadingDialog();

		String number = extras.getString("userName");
		
		// The invitation targets the session's current family; the invitee is identified by the
		// "userName" extra.
		familyApi.invite(UserSession.CurrentFamilyCache.getCurrentFamily().getID(),
				(byte)0, number, reason, "", new FamilySaveHandler() {
			
			@Override
			public Object parseResponse(ResponseBean response, ApiRequest apiRequest) {
				return handleInviteResponse(response, apiRequest);
			}

			public String handleInviteResponse(ResponseBean<?> response,
					ApiRequest apiRequest) {

				finishWithResult(response, "doInvite");
			
				return null;
			}
		});
	}
	
	/**
	 * Validate text reason.
	 * 
	 * @param reason
	 * @return true if the reason is valid.
	 */
	private boolean validateReason(final String reason) {
		boolean reasonValidFlag = false;
		// The limit is 500 bytes in the platform default charset, not 500 characters: with UTF-8,
		// 200 three-byte characters give 600 bytes and are rejected.
		if (reason != null && reason.getBytes().length > 500) {
			ToastUtil.show(R.string.err_edit_reason);
		} else
			if (!StringUtils.hasNoSpecialChar(reason)) {
				ToastUtil.show(R.string.there_is_special_char);
			} else {
				reasonValidFlag = true;
			}

		return reasonValidFlag;
	}

	/**
	 * Finish activity with result to caller.
	 * 
	 * @param response The server's response.
	 * @param doType The type of response.
	 */
	private void finishWithResult(ResponseBean<?> response, String doType) {
		
		// Null or negative state yields result 110 with no data; otherwise the event is tracked
		// and 100 is returned with a copy of the extras so the caller knows which family or user
		// the request concerned.
		if (response == null || response.getState() < 0) {
			setResult(110, null);
		} else {
			StatsHelper.trackEventWithValue(EditReasonActivity.this,"familyMgr", doType);
			Intent intent = new Intent();
			intent.putExtras(extras);
			setResult(100, intent);
		}

		finish();
	}

}
