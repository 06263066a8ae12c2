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
}
