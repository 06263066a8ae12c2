/*
 * Static helpers for chat login names, phone numbers and input checks; none of them keeps any
 * state.
 */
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
	 * 聊天登录名中的用户ID（getLoginName 的反向）："u_42" 为 42。
	 */
	public static int parseChatUserName(String loginName) {
		// Drops the first two characters without checking them, so a rest that is not a number
		// throws NumberFormatException.
		return Integer.parseInt(loginName.substring(2));
	}

	/**
	 * 电话号码去掉空白和 11 位手机号前的国家码（+86 或 86）。
	 */
	public static String formatPhoneNumber(String number) {
		// Whitespace is removed first. The lookahead then strips 86 or +86 only when exactly 11
		// digits follow, so 86 followed by 10 digits is kept.
		return number.replaceAll("\\s", "").replaceFirst("^\\+?86(?=\\d{11}$)", "");
	}

	/**
	 * 去掉首尾的空白（含全角空格）；null 为 ""。
	 */
	public static String normalize(String text) {
		// Only U+3000 is turned into a space before trim, and trim removes only characters up to
		// U+0020 at the ends, so other Unicode spaces remain.
		return text == null ? "" : text.replace('\u3000', ' ').trim();
	}

	/**
	 * 没有特殊字符：不含尖括号、引号、反斜杠、&、控制字符（换行和制表符除外）和表情等基本平面以外的字符。null 算没有。
	 */
	public static boolean hasNoSpecialChar(String text) {
		// The \x{...} range matches whole code points, so any character above U+FFFF, such as most
		// emoji, fails the check; an empty string passes.
		return text == null || text.matches("[^<>'\"\\\\&\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F\\x{10000}-\\x{10FFFF}]*");
	}

	/**
	 * null 或 ""。
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * 11 位手机号码：1 开头，第二位 3-9。
	 */
	public static boolean isPhoneNumber(String text) {
		return text != null && text.matches("1[3-9]\\d{9}");
	}

	/**
	 * 可以提交的文字：不为 null 且没有特殊字符。
	 */
	public static boolean isValid(String text) {
		return text != null && hasNoSpecialChar(text);
	}
}
