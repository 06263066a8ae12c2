/*
 * Process-wide holder for the latest list of walking routes. The setter replaces the reference,
 * and readers get null until a list has been stored.
 */
package com.syvovio.map.baidu;

import com.baidu.mapapi.search.route.WalkingRouteLine;

import java.util.List;

/**
 * 最近一次路线规划得到的路线，供路线详情和导航页面读取
 */
public class BaiduRouteManager {
	private static final BaiduRouteManager instance = new BaiduRouteManager();
	private List<WalkingRouteLine> routeLines;

	public static BaiduRouteManager getInstance() {
		return instance;
	}

	public List<WalkingRouteLine> getRouteLines() {
		return routeLines;
	}

	public void setRouteLines(List<WalkingRouteLine> routeLines) {
		this.routeLines = routeLines;
	}
}
