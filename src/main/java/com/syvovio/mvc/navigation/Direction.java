/*
 * Two values, Forward and Backward, naming which way a page change goes.
 */
package com.syvovio.mvc.navigation;

/**
 * 页面跳转的方向。
 */
public enum Direction {
	Forward, Backward
}
