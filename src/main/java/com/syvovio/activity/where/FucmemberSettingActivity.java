/*
 * Manages settings for one bound phone: its nickname, its position report interval, and unbinding
 * it. initData reads devId and nickName from the intent and fetches the current interval, which
 * updateView turns into a radio selection. Changing the radio sends a new interval. The nickname
 * row opens TextInputActivity, whose result is sent to the server. The delete button confirms,
 * then unbinds. Leaving through either back path, or through a successful unbind, calls
 * finishWithResult; it hands devID back to the caller together with either the shown name or a
 * delete flag.
 */
package com.syvovio.activity.where;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.syvovio.chcare.core.webapi.async.ApiRequest;
import cn.syvovio.chcare.core.webapi.async.ApiServerProvider;
import cn.syvovio.chcare.core.webapi.async.FPhoneApi;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;

import com.syvovio.activity.DataLoadingActivity;
import com.syvovio.activity.util.ToastUtil;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.activity.widget.TextInputBean;
import com.syvovio.activity.widget.activity.TextInputActivity;
import com.syvovio.common.Logger;
import com.syvovio.inject.ViewInject;
import com.syvovio.mhome.R;

public class FucmemberSettingActivity extends DataLoadingActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {
	/**
	 * The only request code started here; onActivityResult does not compare against it.
	 */
	private static final int REQUEST_CODE_EDIT_NICK = 10810;

	/**
	 * 设备昵称
	 */
	@ViewInject(id = R.id.edt_nick_name)
	private TextView nickView;

	/**
	 * 返回键
	 */
	@ViewInject(id = R.id.back_setting)
	private ImageView btnBack;

	/**
	 * 模式选择
	 */
	@ViewInject(id = R.id.radio_group)
	private RadioGroup mChecksModel;

	/**
	 * 删除按钮
	 */
	@ViewInject(id = R.id.btn_dele_func)
	private Button btn_dele_func;
    private FPhoneApi funcPhoneService = (FPhoneApi) ApiServerProvider.ApiClientFactory.getInstance().getServer(
            ApiServerProvider.ServerType.CHCARE_FUNCPHONE_SERVER);

    /**
     * Read from the intent in initData, falling back to 1 when the "devId" extra is absent.
     */
    private Long devId = 0L;
    /**
     * Local copy of the name. It is replaced as soon as TextInputActivity returns, while nickView
     * changes only after the server accepts the new name.
     */
    private String nickName = "";
    /**
     * The last interval in seconds known to the server. updateView derives the radio selection
     * from it, so a failed update falls back to this value.
     */
    private int reportInterval = 0;
	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		initData();
		// 监听
		nickView.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btn_dele_func.setOnClickListener(this);
	}

	public void initData() {
		Intent intent = getIntent();
		devId = intent.getLongExtra("devId", 1L);
		nickName = intent.getStringExtra("nickName");
		showLoadingDialog();
        // The callback closes the loading dialog on every branch. updateView also runs on every
        // branch, so the nickname shows even when the interval cannot be read.
        funcPhoneService.getBindFPhonePositionModeAsync(devId, new ResponseHandler<Void>() {
            @Override
            public Void parseResponse(ResponseBean<?> response, ApiRequest request) {
                // 判断结果
                if (response.getState() >= 0) {
                    try
                    {
                        // The position mode arrives as a report interval in seconds. A non-Integer
                        // payload is caught and the stored interval is left as it was.
                        reportInterval = (Integer)response.getData();
                        updateView();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        Logger.logError("FucmemberSettingActivity", ex.getMessage());
                        updateView();
                    }
                } else {
                    ToastUtil.show(R.string.err_server_param);
                    updateView();
                }
                dismissLoadingDialog();
                return null;
            }
        });
	}

	/**
	 * 显示设备昵称和当前定位模式
	 */
	private void updateView() {
		
		nickView.setText(nickName);
		// Each 300 seconds counts as one step. For example, 900 gives 3, then 2 after the
		// decrement; intervals under 300 give 0 and leave the current selection untouched.
		int mode = reportInterval/300;
		// The listener is detached while checking, so this programmatic check does not fire
		// onCheckedChanged and send the interval back to the server.
		mChecksModel.setOnCheckedChangeListener(null);
		if(mode != 0){
			--mode;
			mChecksModel.check(mode <= 3 ? 2131296794 + mode : 2131296796 + 1);
		}
		mChecksModel.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_setting:
			// The result is set before finishing, so the caller receives devID and the shown name.
			finishWithResult(false);
			finish();
			break;
		// 设备昵称
		case R.id.edt_nick_name:
			editNickName();
			break;
		// 删除设备
		case R.id.btn_dele_func:

			showDeleteDialog();
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int interval = 5 * 60; // 默认5分钟
		// The chosen button picks the interval to send; ids not listed keep the 300-second
		// default. Only a successful update stores it for updateView to read back.
		switch (checkedId) {
			case R.id.mode_long_func:
				interval = 60 * 60; //1小时
				break;
			case R.id.mode_normal_func:
				interval = 15 * 60; //15分钟
				break;
			case R.id.mode_slow_func:
				interval = 10 * 60; //10分钟
		}
		setReportInterval(interval);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Any OK result is taken as the new nickname and sent to the server at once.
			nickName = String.valueOf(data.getCharSequenceExtra("content"));
			setNickName(nickName);
		}
	}

	/**
	 * 退回到上一层时，返回的参数
	 * 
	 * @param deleted
	 *            设备是否已经删除
	 */
	protected void finishWithResult(boolean deleted) {
		Intent data = new Intent();
		data.putExtra("devID", devId);
		// The returned name is read from nickView, which holds the last name the server accepted,
		// not the pending nickName.
		if (!deleted) {
			data.putExtra("name", nickView.getText().toString());
		} else {
			data.putExtra("deletFlag", "delete");
		}
		setResult(RESULT_OK, data);
	}

	private void setReportInterval(final int interval) {
        // No loading dialog is shown here; the radio already displays the new choice while the
        // request runs.
        funcPhoneService.updateBindFPhonePositionModeAsync(devId, interval, new ResponseHandler<Void>() {
            @Override
            public Void parseResponse(ResponseBean<?> response, ApiRequest request) {
                // 判断结果
                if (response.getState() >= 0) {
                    try
                    {
                        // Success needs both the outer state and the nested response's state to be
                        // non-negative. Only then is the new interval stored.
                        ResponseBean<?> rtnData = (ResponseBean<?>)response.getData();
                        if(rtnData == null || rtnData.getState() < 0) //更新失败
                        {
                            ToastUtil.show(R.string.err_server_param);
                            // Re-checks the radio from the old reportInterval, undoing the user's
                            // choice on screen.
                            updateView();
                            
                        }
                        else
                        {
                            ToastUtil.show(R.string.setting_ok);
                            reportInterval = interval;
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        ToastUtil.show(R.string.err_server_param);
                        updateView();
                    }
                } else {
                    if(response != null)
                    {
                        ToastUtil.show(R.string.err_server_param);
                    }
                    updateView();
                }
                return null;
            }
        });
		
	}

	/**
	 * 设置别名
	 */
	private void setNickName(final String name) {
        funcPhoneService.updateBindFPhoneNickAsync(devId, name, new ResponseHandler<Void>() {
            @Override
            public Void parseResponse(ResponseBean<?> response, ApiRequest request) {
                // 判断结果
                if (response.getState() >= 0) {
                    nickView.setText(name);
                } else if(response != null) {
                    ToastUtil.show(R.string.err_server_param);
                }
                return null;
            }
        });
	}

	/**
	 * 编辑设备昵称
	 */
	private void editNickName() {
		Intent intent = new Intent(this, TextInputActivity.class);
		TextInputBean params = new TextInputBean();
		params.setText(nickName);
		params.setTitleRes(R.string.modify_nick);
		// The input allows up to 18 characters and accepts an empty name.
		params.setMaxLength(18);
		params.setMinLength(0);
		intent.putExtra("TextInputBean", params);
		launchForResult(intent, REQUEST_CODE_EDIT_NICK);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handled like the back button: the result is set before finishing, and returning true
		// stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult(false);
			finish();
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 删除设备
	 * 
	 * @param devId
	 */
	private void deleteDevice(final long devId) {
        funcPhoneService.unBindPhoneAsync(devId, new ResponseHandler<Void>() {
            @Override
            public Void parseResponse(ResponseBean<?> response, ApiRequest request) {
                // 判断删除设备结果
                if (response.getState() >= 0) {
                    // On success the caller gets the delete flag instead of a name. On failure the
                    // screen stays open.
                    ToastUtil.show(R.string.unbind_fphone);
                    finishWithResult(true);
                    finish();
                } else if(response != null) {
                    ToastUtil.show(R.string.err_server_param);
                }
                return null;
            }
        });
	}

	/**
	 * 显示删除设备确认对话框
	 */
	private void showDeleteDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this, R.style.appdialog);
		dialog.setTitleRes(R.string.delete)
				.setMessage(R.string.confrim_del)
				.setPositiveButton(R.string.ok_queren, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passes the field devId, which deleteDevice receives as its own
						// parameter.
						FucmemberSettingActivity.this.deleteDevice(devId);
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel_quxiao).show();
	}
}
