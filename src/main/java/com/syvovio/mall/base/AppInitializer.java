/*
 * Startup hook for the mall module; its init method does no work.
 */
package com.syvovio.mall.base;

import android.app.Application;

/**
 * 商城模块的启动初始化：商城的请求队列和图片加载器由 NetworkHelper 按页面取用，启动时无需准备。
 */
public class AppInitializer {

	public static void init(Application app) {
	}
}
