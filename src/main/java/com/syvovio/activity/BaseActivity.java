/*
 * Adds a showToast shortcut that shows a string resource through ToastUtil.
 */
package com.syvovio.activity;

import com.syvovio.activity.util.ToastUtil;

/**
 * 照片墙、地图等页面的基类。
 */
public class BaseActivity extends BaseFragmentActivity {

	protected void showToast(int resId) {
		ToastUtil.show(resId);
	}
}
