/*
 * Shows a toast when the SMS send result broadcast arrives: Activity.RESULT_OK picks the sent
 * message, and any other result code picks the failure message.
 */
package cn.syvovio.app.sms.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvovio.activity.util.ToastUtil;
import com.syvovio.mhome.R;

/**
 * 邀请短信交给短信模块后，SmsManager 以广播 cn.syvovio.mhome.send_sms_send 告知是否发出：提示发送结果。
 */
public class SmsSentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ToastUtil.show(getResultCode() == Activity.RESULT_OK ? R.string.sms_sent : R.string.sms_send_fail);
	}
}
