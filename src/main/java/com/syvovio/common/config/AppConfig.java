/*
 * Process-wide holder of server addresses and fixed names. Each address getter returns the value
 * set at run time or, while none is set, the matching string resource. The other getters return
 * constants used as directory paths and preference keys.
 */
package com.syvovio.common.config;

import com.syvovio.CHApplication;
import com.syvovio.mhome.R;

/**
 * 应用配置：服务器地址（一个设置：未设置时取资源 server_url）、网页（H5）服务器地址（同样，资源 web_server_url）、
 * 目录和偏好键名。
 */
public class AppConfig {
	private static final AppConfig instance = new AppConfig();
	private String serverUrl;
	private String webServerUrl;

	public static AppConfig getInstance() {
		return instance;
	}

	public String getServerUrl() {
		// Setting null restores the resource default.
		return serverUrl != null ? serverUrl : CHApplication.getInstance().getString(R.string.server_url);
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/** “我的”页“应用”等网页所在服务器的地址，以“/”结尾。 */
	public String getWebServerUrl() {
		return webServerUrl != null ? webServerUrl : CHApplication.getInstance().getString(R.string.web_server_url);
	}

	public void setWebServerUrl(String webServerUrl) {
		this.webServerUrl = webServerUrl;
	}

	public String getImageDir() {
		return "/mhome/images/";
	}

	/** 制作的照片墙（拼图）所在目录，一级 */
	public String getPhotoDir() {
		return "/mhome";
	}

	/**
	 * 未读通知数的存储键
	 */
	public String getNotifyKey() {
		return "notify_count";
	}

	/**
	 * Keys under which the login phone, password, third-party open id and login channel are
	 * stored.
	 */
	public String phoneKey() {
		return "lg_phone";
	}

	public String passwordKey() {
		return "lg_password";
	}

	public String thirdOpenIdKey() {
		return "lg_third_open_id";
	}

	public String thirdLoginChannelKey() {
		return "lg_third_channel";
	}

	public String devVerKey() {
		return "dev_ver";
	}

	public String getReceiveNotifyKey() {
		return "receive_notify";
	}

	public String getSoundRemindKey() {
		return "sound_remind";
	}
}
