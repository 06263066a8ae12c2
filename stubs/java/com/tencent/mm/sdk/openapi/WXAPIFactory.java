// Stand-in for the WeChat OpenSDK (old com.tencent.mm.sdk package). The WeChat app is not here: a sent
// request is recorded, and WeChat's answer (ERR_OK) comes back the way WeChat gives it, as an intent to
// <package>.wxapi.WXEntryActivity whose handleIntent hands it to onResp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
	/** Test hook: the requests sent to WeChat, oldest first. */
	public static final List<BaseReq> sentRequests = new ArrayList<BaseReq>();
	private static boolean installed = true;
	private static final String EXTRA_ERR_CODE = "wx_err_code";
	private static final String EXTRA_EXT_INFO = "wx_ext_info";

	/** Test hook: whether WeChat counts as installed (it does unless a test says otherwise). */
	public static void setInstalled(boolean isInstalled) {
		installed = isInstalled;
	}

	/** Test hook: the intent WeChat sends when its user opens a message of the app carrying extInfo. */
	public static Intent showMessageIntent(Context context, String extInfo) {
		return entryIntent(context).putExtra(EXTRA_EXT_INFO, extInfo);
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInApi(context);
	}

	private static Intent entryIntent(Context context) {
		String pkg = context.getPackageName();
		return new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	private static class StandInApi implements IWXAPI {
		private final Context context;

		StandInApi(Context context) {
			this.context = context;
		}

		public boolean registerApp(String appId) {
			return true;
		}

		public boolean isWXAppInstalled() {
			return installed;
		}

		public boolean isWXAppSupportAPI() {
			return installed;
		}

		/** The level that sharing to the timeline asks for (ShareHelper). */
		public int getWXAppSupportAPI() {
			return installed ? 0x21020001 : 0;
		}

		public boolean sendReq(BaseReq req) {
			if (!installed) {
				return false;
			}
			sentRequests.add(req);
			context.startActivity(entryIntent(context).putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK));
			return true;
		}

		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent.hasExtra(EXTRA_ERR_CODE)) {
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
				handler.onResp(resp);
			} else if (intent.hasExtra(EXTRA_EXT_INFO)) {
				WXAppExtendObject appData = new WXAppExtendObject();
				appData.extInfo = intent.getStringExtra(EXTRA_EXT_INFO);
				ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
				req.message = new WXMediaMessage(appData);
				handler.onReq(req);
			} else {
				return false;
			}
			return true;
		}
	}
}
