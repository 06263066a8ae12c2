/*
 * Keeps process-wide static settings for API calls: a base address and an access token with plain
 * accessors, plus a network state that starts as RequestCallback.noneNet.
 */
package cn.syvovio.chcare.core.webapi.util;

import com.syvovio.network.NetworkUtil.RequestCallback;

public class ApiConfig {
	// 接口基地址
	private static String baseUrl;
	// 身份验证令牌
	private static String accessToken;

	private static RequestCallback networkState = RequestCallback.noneNet;

	public static String getBaseUrl() {
		return baseUrl;
	}

	public static void setBaseUrl(String baseUrl) {
		ApiConfig.baseUrl = baseUrl;
	}

	public static String getAccessToken() {
		return accessToken;
	}

	public static void setAccessToken(String accessToken) {
		ApiConfig.accessToken = accessToken;
	}

	public static void updateNetworkState(RequestCallback state) {
		// A null state is stored as noneNet, so networkState is never null.
		if (state == null) {
			networkState = RequestCallback.noneNet;
		} else {
			networkState = state;
		}
	}
}
