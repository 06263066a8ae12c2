/*
 * Plain ScrollView subclass that has only the XML-inflation constructor and adds no behaviour.
 */
package com.syvovio.mall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 商城首页外层的滚动容器。
 */
public class LoadScrollView extends ScrollView {

	public LoadScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
