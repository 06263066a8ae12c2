/*
 * Lets the signed-in user change their password. initViews masks the three fields and caps each at
 * 16 characters, and one shared watcher toasts when a field reaches that cap; the checkbox
 * switches all three between masked and plain text together. The confirm button passes the raw
 * text of the three fields to validateAndChange. Its checks run in order and stop at the first
 * failure with a single toast. Only when every check passes does requestPasswordChange show the
 * loading dialog and call the account API, whose callback shows the outcome and dismisses the
 * dialog.
 */
package com.syvovio.activity.me;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.syvovio.chcare.core.webapi.async.AccountAsyncApi;
import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ApiClientFactory;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider.ServerType;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.common.database.session.UserSession;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

public class ChangePasswordActivity extends DataLoadingActivity implements OnClickListener,
		OnCheckedChangeListener {
	@ViewInject(value = R.id.back_btn)
	private ImageButton mBackBtn; // 标题部分返回按钮
	@ViewInject(value = R.id.confirm_btn)
	private Button mConfirmBtn; // 确定按钮
	@ViewInject(value = R.id.display_passw_btn)
	private CheckBox mDisplayPasswBtn;
	@ViewInject(value = R.id.old_passw_input)
	private EditText mOldPsaawEdt; // 旧密码输入栏
	@ViewInject(value = R.id.new_passw_input)
	private EditText mNewPsaawEdt; // 新密码输入栏
	@ViewInject(value = R.id.new_passw_input_again)
	private EditText mNewPsaawAgainEdt;

	/**
	 * Drives both the LengthFilter and the watcher, but validateAndChange checks 6 to 16 with
	 * literal numbers, so the two must be changed together.
	 */
	private final int maxPasswordLength = 16;  //最大密码长度
	private TextWatcher lengthWatcher;

	private final String TAG = "ChangePasswordActivity";
	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);

		// 初始化界面
		initViews();
	}

	/**
	 * 初始化视图对象
	 */
	private void initViews() {
		// --注册点击事件监听器
		mBackBtn.setOnClickListener(this);
		mConfirmBtn.setOnClickListener(this);
		mDisplayPasswBtn.setOnCheckedChangeListener(this);

		// --设置输入框为密文输入
		mOldPsaawEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mNewPsaawEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mNewPsaawAgainEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());

		//--设置输入框的最大长度
		mOldPsaawEdt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxPasswordLength)});
		mNewPsaawEdt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxPasswordLength)});
		mNewPsaawAgainEdt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxPasswordLength)});

		// A single watcher instance is shared by all three fields, so whichever field is edited, a
		// toast appears whenever an edit leaves that field at exactly 16 characters, for example
		// when the 16th character is typed.
		lengthWatcher =  new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int count,
										  int arg3) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				if(editable.length() == maxPasswordLength){
					showToast(getResources().getString(R.string.input_new_password_max_len));
				}
			}
		};

		mOldPsaawEdt.addTextChangedListener(lengthWatcher);
		mNewPsaawEdt.addTextChangedListener(lengthWatcher);
		mNewPsaawAgainEdt.addTextChangedListener(lengthWatcher);
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.confirm_btn:	//确定
			// Reads the underlying text, which is the same whether the field is masked or shown,
			// since a transformation method only changes how the text is displayed.
			String oldPasStr = mOldPsaawEdt.getText().toString();
			String newPasStr = mNewPsaawEdt.getText().toString();
			String newPasStrAgain = mNewPsaawAgainEdt.getText().toString();

			validateAndChange(oldPasStr, newPasStr, newPasStrAgain);
			break;
		case R.id.back_btn:	// 标题栏返回, 返回上级界面
			ChangePasswordActivity.this.finish();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// HideReturnsTransformationMethod shows plain text, and both branches switch all three
		// fields at once so they never differ in mode.
		if(isChecked) {
			mOldPsaawEdt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			mNewPsaawEdt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			mNewPsaawAgainEdt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}else {
			mOldPsaawEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
			mNewPsaawEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
			mNewPsaawAgainEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
	}


	/**
	 * 验证密码并更改密码
	 *
	 * @param oldPassword	旧密码
	 * @param newPassword	新密码
	 * @param password	再次输入新密码
	 */
	private void validateAndChange(String oldPassword, String newPassword,
								   String password) {
		// Checks run in this order and the first failure wins: empty fields, new password length,
		// old password length, old equals new, mismatched repeat, then character set. Example: old
		// "abc123", new "abc123" and repeat "abc123" pass the empty and length checks, then stop
		// at the same-password check with input_password_same.
		if (oldPassword.equals("") || newPassword.equals("")
				|| password.equals("")) {
			showToast(getResources()
					.getString(R.string.input_password_empty));
		}else if (newPassword.length() < 6 || newPassword.length() > 16) {
			// 判断密码长度
			showToast(getResources().getString(
					R.string.input_password_len_error));
		}else if(oldPassword.length() < 6 || oldPassword.length() > 16){
			// 判断旧密码长度
			showToast(getResources().getString(
					R.string.input_password_len_error));
		} else if (oldPassword.equals(newPassword)) {
			// 判断新旧密码是否相同
			showToast(getResources().getString(
					R.string.input_password_same));
		} else if (!newPassword.equals(password)) {
			// 判断两次新密码是否相同
			showToast(getResources().getString(
					R.string.input_new_password_different));
		} else if (!isValidPassword(newPassword) || !isValidPassword(oldPassword)){
			// 密码字符不符合条件
			// isValidPassword函数中有弹框提示，这里不需要
		} else {
			// 都没有错误，请求更改密码
			requestPasswordChange(oldPassword, newPassword);
		}
	}

	/**
	 * 判断密码格式是否合法，不能空格和非法字符
	 *
	 * @param passwordStr
	 * @return
	 */
	private boolean isValidPassword(String passwordStr) {
		// Stops at the first character rejected by ToastUtil.isPasswordChar and shows one
		// toast. An empty string returns true. In validateAndChange the new password is checked
		// first and || short-circuits, so at most one toast appears.
		boolean validPassw = true;
		for (int i = 0; i < passwordStr.length(); i++) {
			if(!ToastUtil.isPasswordChar(passwordStr.charAt(i))) {
				validPassw = false;
				showToast(getResources().getString(
						R.string.input_password_error));
				break;
			}
		}

		return validPassw;
	}

	/**
	 * 请求账户服务，修改密码
	 *
	 * @param oldPassword	旧密码
	 * @param newPassword	新密码
	 */
	private void requestPasswordChange(String oldPassword, String newPassword) {
		// 连接服务器更改密码
		AccountAsyncApi accountApi = (AccountAsyncApi) ApiClientFactory
				.getInstance().getServer(ServerType.CHCARE_ACCOUNT_SERVER);
		// The dialog is shown before the async call and dismissed in saveResult on every path,
		// including a null response.
		showLoadingDialog();
		// The account name comes from the current user in UserSession.CurrentFamilyCache, not from
		// any field on this screen.
		accountApi.updateNewPasswordAsync(
				UserSession.CurrentFamilyCache.getCurrentUser().getName(), oldPassword,
				newPassword, new ResponseHandler<String>() {

					@Override
					public String parseResponse(ResponseBean response,
										 ApiRequest request) {
						return saveResult(response, request);
					}

					public String saveResult(ResponseBean response,
										 ApiRequest request) {
						// A null response is treated as a network failure: no toast is shown and
						// only the dialog is dismissed below.
						if (response == null) {
							// 网络连接失败
						}
						else {
							// Any non-negative state counts as success and sets the ToastUtil
							// password-changed flag. State -4 shows input_passw_error, and every
							// other negative state shows the generic failure toast.
							if (response.getState() >= 0) {
								// 修改密码成功
								showToast(getResources().getString(
										R.string.change_passw_succcess));
								//标识, 密码已修改
								ToastUtil.setPasswordChanged(true);
							}else if(response.getState() == -4){
								showToast(getResources().getString(
										R.string.input_passw_error));
							} else {
								// 修改密码失败
								showToast(getResources().getString(
										R.string.change_passw_failed));
							}
						}

						dismissLoadingDialog();

						// The parsed value is not used, so null is returned on every path.
						return null;
					}


				});
	}

	/**
	 * Uses the application context, so the toast is not tied to this activity's window.
	 */
	private void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
				.show();
	}
}
