/*
 * Lets the list report the full height of all its rows.
 */
package com.syvovio.activity.where.download;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 热门城市列表：放在可滚动的城市页里，高度随内容展开
 */
public class HotCitiesListView extends ListView {

	public HotCitiesListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec's 30 size bits hold; with
		// AT_MOST the list measures every row instead of scrolling inside the page.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
