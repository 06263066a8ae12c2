/*
 * Receives callbacks from the WeChat SDK and closes without showing any UI. On creation it passes
 * the launching intent to the SDK, which calls onReq for requests coming from WeChat or onResp for
 * replies to requests this app sent. onReq shows a toast or forwards an invite's family id to the
 * login screen. onResp turns the result code into an optional toast and a log line.
 */
package com.syvovio.wxapi;

import android.app.Activity;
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

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // handleIntent dispatches to onReq or onResp on this activity; a failure is logged and
            // the activity still finishes.
            api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
            api.handleIntent(getIntent(), this);
        } catch (Exception ex) {
            Logger.logDebug(this, "handle intent failed: " + ex);
        }

        finish();
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
        // 2: message sent to WeChat, 4: show message from WeChat
        switch (req.getType()) {
        case 2:
            Toast.makeText(this, "\u53d1\u9001\u5230\u670b\u53cb\u5708", Toast.LENGTH_SHORT).show();
            break;
        case 4:
            // Type 4 carries an app extend object whose extInfo is used as the invited family id.
            handleInvite((ShowMessageFromWX.Req)req);
            break;
        default:
            break;
        }
        finish();
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp resp) {
        int result = 0;
        String message = "";

        switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_OK:
            result = R.string.send_success;
            message = "send success";
            break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            message = "send cancelled";
            break;
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
            result = R.string.send_failed;
            message = "send denied";
            break;
        default:
            message = "send unkown error";
            break;
        }

        // Cancelled and unknown results keep 0, so they show no toast, only the log line.
        if (result != 0) {
            Toast.makeText(this, result, Toast.LENGTH_LONG).show();
        }

        // Sets the transition animation used as this activity finishes.
        overridePendingTransition(R.anim.change_in, R.anim.change_out);

        Logger.logDebug(this, message);

        finish();
    }

    private void handleInvite(ShowMessageFromWX.Req req) {
        // Casts the media object to WXAppExtendObject and passes its extInfo string unchanged as
        // the "familyId" extra to LoginActivity.
        WXAppExtendObject object = (WXAppExtendObject)req.message.mediaObject;
        String input = object.extInfo;
        Bundle extras = new Bundle();
        extras.putString("familyId", input);
        CHApplication.getInstance().getNavigator()
                     .navigate(this, LoginActivity.class, extras,
                "WXEntryActivity_invite_by_wx");
    }
}
