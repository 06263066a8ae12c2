/*
 * A plain ImageView with only the Context constructor, so it can be built in code but not inflated
 * from XML.
 */
package com.syvovio.activity.familydiary;

import android.content.Context;
import android.widget.ImageView;

/**
 * 九宫格（NineGridlayout）里的一张图。
 */
public class NineGridImageView extends ImageView {

	public NineGridImageView(Context context) {
		super(context);
	}
}
