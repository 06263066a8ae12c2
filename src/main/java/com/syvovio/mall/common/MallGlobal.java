/*
 * Holds shared mall state in a mutable static field.
 */
package com.syvovio.mall.common;

/**
 * 商城全局值。timeOffset：服务器时间减本机时间（毫秒），倒计时按它校正。
 */
public class MallGlobal {
	/**
	 * For example, if the server is five seconds ahead, the value is 5000.
	 */
	public static long timeOffset;
}
