package com.syvovio.activity.widget.input;

/**
 * 表情文字：表情图 ee_N 在文字中写作 "[ee_N]"。
 */
public class SmileUtils {

	public static String fromEE(String imageName) {
		return "[" + imageName + "]";
	}
}
