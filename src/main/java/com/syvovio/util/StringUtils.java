package com.syvovio.util;

import cn.syvovio.chcare.core.webapi.bean.User;

/**
 * 字符串工具。
 */
public class StringUtils {

	/**
	 * 用户的聊天登录名："u_" 加用户ID。
	 */
	public static String getLoginName(User user) {
		return "u_" + user.getID();
	}

	/**
	 * 电话号码去掉空白和 11 位手机号前的国家码（+86 或 86）。
	 */
	public static String formatPhoneNumber(String number) {
		return number.replaceAll("\\s", "").replaceFirst("^\\+?86(?=\\d{11}$)", "");
	}
}
