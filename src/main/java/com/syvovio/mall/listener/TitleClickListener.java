/*
 * Pair of callbacks for the left and right buttons of a title bar.
 */
package com.syvovio.mall.listener;

/**
 * 标题栏左、右按钮的点击。
 */
public interface TitleClickListener {
	void onLeftClick();

	void onRightClick();
}
