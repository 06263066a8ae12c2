/*
 * A ListView that always measures with a very large AT_MOST height, so it takes the height of all
 * its rows.
 */
package com.syvovio.activity.familydiary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 日记详情的评论列表：放在可滚动的详情里，按全部行的高度展开，自己不滚动。
 */
public class ReviewList extends ListView {

	public ReviewList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifting right by 2 keeps the size within the 30 bits that MeasureSpec leaves beside its
		// mode bits.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
