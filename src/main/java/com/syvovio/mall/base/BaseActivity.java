package com.syvovio.mall.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 商城页面的根基类。商城原是插件，页面由宿主页面（hostActivity）代为显示，参数在 pluginExtras 里；
 * 在本应用中每个商城页面就是应用自己的页面（布局与控件注入见 com.syvovio.BaseActivity）：
 * hostActivity 就是它自己，pluginMode 为 false，参数从 Intent 取。
 */
public class BaseActivity extends com.syvovio.BaseActivity {

	protected Activity hostActivity = this;
	protected boolean pluginMode = false;
	protected Bundle pluginExtras;

	public void launchActivity(Intent intent) {
		hostActivity.startActivity(intent);
	}
}
