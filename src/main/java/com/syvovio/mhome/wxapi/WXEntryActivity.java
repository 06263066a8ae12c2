/*
 * Receives WeChat SDK callbacks. When created or given a new intent, it passes the intent to the
 * IWXAPI and then finishes at once. The API calls back into onReq or onResp. onReq shows a toast
 * for a type-2 request. A type-4 request carries a family id, which opens LoginActivity as an
 * invitation. onResp turns the send result into an optional toast plus a log line.
 */
package com.syvovio.mhome.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.syvovio.CHApplication;
import com.syvovio.activity.login.LoginActivity;
import com.syvovio.common.Logger;
import com.syvovio.mhome.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
    private IWXAPI api;
    
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			setIntent(intent);
			// api is created only in onCreate; if that failed, the exception here is caught and
			// logged like any other.
			api.handleIntent(getIntent(), this);
		} catch (Exception e) {
			Logger.logDebug(this, "handle intent failed: " + e);
		}
		// Finishes whether or not handling succeeded, so the activity never stays on screen.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // Exceptions from creating the API or handling the intent are logged; the activity
	    // finishes either way.
	    try {
	    	api=WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID");
			api.handleIntent(getIntent(), this);
		} catch (Exception e) {
			Logger.logDebug(this, "handle intent failed: " + e);
		}
	    
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		// Request types other than 2 and 4 are ignored.
		case 2:
			Toast.makeText(this, "发送到朋友圈", Toast.LENGTH_SHORT).show();
			break;
		case 4:
			// Type 4 requests are cast to ShowMessageFromWX.Req, whose message carries an
			// app-extend object.
			onInviteRequest((ShowMessageFromWX.Req) req);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		String result = "";
		// Zero means no toast, so cases that never set stringId are only logged.
		int stringId = 0;

		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = "send success";
			stringId = R.string.send_success;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "send cancelled";
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			stringId = R.string.send_failed;
			result = "send denied";
			break;
		default:
			result = "send unkown error";
			break;
		}

		// Only OK and auth-denied have a localized toast; every outcome also gets the English
		// result text in the log.
		if (stringId != 0) {
			Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
		}
		overridePendingTransition(R.anim.change_in, R.anim.change_out);
		Logger.logInfo(this, result);
	}

	private void onInviteRequest(ShowMessageFromWX.Req request) {
		WXAppExtendObject extendObject = (WXAppExtendObject) request.message.mediaObject;
		// The extInfo text of the shared object is taken as the family id and passed under the key
		// "familyId".
		String familyId = extendObject.extInfo;
		Bundle bundle = new Bundle();
		bundle.putString("familyId", familyId);
		//邀请成员
		CHApplication.getInstance().getNavigator().openActivity(this, LoginActivity.class, bundle, "WXEntryActivity_invite_by_wx");
	}
}
