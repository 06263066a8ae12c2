/*
 * Computes the plane distance with Math.hypot, e.g. (0,0) to (3,4) gives 5.
 */
package com.syvovio.activity.photo.pictab;

/**
 * 平面几何计算
 */
public class GeometryUtil {

	/** 两点间的距离 */
	public static double distance(double x1, double y1, double x2, double y2) {
		return Math.hypot(x2 - x1, y2 - y1);
	}
}
