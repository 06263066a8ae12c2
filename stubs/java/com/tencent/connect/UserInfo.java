// Stand-in for the QQ Connect SDK (com.tencent.connect.UserInfo): reads the profile of the signed-in QQ
// account, which a test or run sets with setProfile (QQ gives every profile a gender).
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	private static String nickname = "QQ用户";
	private static String gender = "男";
	private static String figureUrl;

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	/** Test and run hook: the account's profile; a null field is one the account has not filled in. */
	public static void setProfile(String nickname, String gender, String figureUrl) {
		UserInfo.nickname = nickname;
		UserInfo.gender = gender;
		UserInfo.figureUrl = figureUrl;
	}

	public void getUserInfo(IUiListener listener) {
		if (token.getOpenId() == null) {
			listener.onError(new UiError(-1, "not signed in"));
			return;
		}
		JSONObject info = new JSONObject();
		try {
			info.putOpt("nickname", nickname).putOpt("gender", gender)
					.putOpt("figureurl", figureUrl).putOpt("figureurl_qq_2", figureUrl);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Tencent.answer(listener, info);
	}
}
