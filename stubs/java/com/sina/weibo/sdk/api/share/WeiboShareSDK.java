// Stand-in for the Weibo share SDK. The Weibo app is not here: a share is recorded, and Weibo's answer
// (errCode 0, sent) comes back the way Weibo gives it, as a new intent to the sharing activity whose
// handleWeiboResponse hands it to onResponse.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class WeiboShareSDK {
	/** Test hook: the share requests sent to Weibo, oldest first. */
	public static final List<SendMultiMessageToWeiboRequest> sentRequests = new ArrayList<SendMultiMessageToWeiboRequest>();
	private static boolean installed = true;
	private static final String EXTRA_ERR_CODE = "weibo_err_code";
	private static final String EXTRA_TRANSACTION = "weibo_transaction";

	/** Test hook: whether Weibo counts as installed (it does unless a test says otherwise). */
	public static void setInstalled(boolean isInstalled) {
		installed = isInstalled;
	}

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new StandInApi();
	}

	private static class StandInApi implements IWeiboShareAPI {
		public boolean registerApp() {
			return true;
		}

		public boolean isWeiboAppInstalled() {
			return installed;
		}

		public boolean isWeiboAppSupportAPI() {
			return installed;
		}

		/** May be called off the main thread (ShareHelper does); the answer is started on it. */
		public boolean sendRequest(final Activity activity, SendMultiMessageToWeiboRequest request) {
			if (!installed) {
				return false;
			}
			synchronized (sentRequests) {
				sentRequests.add(request);
			}
			final Intent answer = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
					.putExtra(EXTRA_ERR_CODE, 0).putExtra(EXTRA_TRANSACTION, request.transaction);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					activity.startActivity(answer);
				}
			});
			return true;
		}

		public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
			if (!intent.hasExtra(EXTRA_ERR_CODE)) {
				return false;
			}
			BaseResponse response = new BaseResponse();
			response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
			response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			handler.onResponse(response);
			return true;
		}
	}
}
