// Stand-in for the QQ Connect SDK (com.tencent.tauth.Tencent): sign-in and sharing through the QQ app,
// which is not here. Each call is recorded and answered on the main thread through the caller's
// IUiListener, as QQ answers once its user confirms: login with the account's open id and a new token,
// a share with an empty result.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Tencent {
	/** Test hook: the calls made, oldest first, each its params plus "call" (the method) and "appId". */
	public static final List<Bundle> requests = new ArrayList<Bundle>();
	private static String accountOpenId = "standin-qq-user";

	private final QQToken token;

	private Tencent(String appId) {
		token = new QQToken(appId);
	}

	/** Test and run hook: the open id of the QQ account that signs in. */
	public static void setAccountOpenId(String openId) {
		accountOpenId = openId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		Bundle call = new Bundle();
		call.putString("scope", scope);
		record("login", call);
		JSONObject answer = new JSONObject();
		try {
			answer.put("openid", accountOpenId).put("access_token", UUID.randomUUID().toString())
					.put("expires_in", "7776000");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		answer(listener, answer);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share("shareToQQ", params, listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share("shareToQzone", params, listener);
	}

	public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
		share("publishToQzone", params, listener);
	}

	/** QQ's answers come straight to the listeners, so no activity result is left for these two. */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		token.setAccessToken(accessToken, expiresIn);
	}

	public void setOpenId(String openId) {
		token.setOpenId(openId);
	}

	public String getOpenId() {
		return token.getOpenId();
	}

	public QQToken getQQToken() {
		return token;
	}

	private void share(String method, Bundle params, IUiListener listener) {
		record(method, new Bundle(params));
		answer(listener, new JSONObject());
	}

	private void record(String method, Bundle call) {
		call.putString("call", method);
		call.putString("appId", token.getAppId());
		requests.add(call);
	}

	/** Hands the answer to the listener on the main thread, after the caller's own code has run (UserInfo too). */
	public static void answer(final IUiListener listener, final Object response) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
	}
}
