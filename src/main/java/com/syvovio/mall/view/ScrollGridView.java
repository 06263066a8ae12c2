/*
 * Grid that grows to the height of all its rows, for use inside a scrolling parent.
 */
package com.syvovio.mall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ScrollGridView extends GridView {

	public ScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMs, int heightMs) {
		// Shifted right by 2 so the size fits the 30 size bits of a MeasureSpec.
		int ms = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMs, ms);
	}
}
