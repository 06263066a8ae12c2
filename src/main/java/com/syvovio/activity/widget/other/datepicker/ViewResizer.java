package com.syvovio.activity.widget.other.datepicker;

import android.view.View;
import android.view.ViewGroup;

/**
 * 按 720 像素宽的设计稿, 把视图给定的宽高缩放到屏幕宽度
 */
public class ViewResizer {

	private static final float DESIGN_WIDTH = 720f;

	/**
	 * Only fixed sizes in the layout params are scaled; match_parent, wrap_content and views that
	 * have no layout params yet are left alone.
	 */
	public static void resize(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			return;
		}
		float scale = view.getResources().getDisplayMetrics().widthPixels / DESIGN_WIDTH;
		if (params.width > 0) {
			params.width = (int) (params.width * scale);
		}
		if (params.height > 0) {
			params.height = (int) (params.height * scale);
		}
		view.setLayoutParams(params);
	}

	public static void resizeRecursively(View view) {
		resize(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				resizeRecursively(group.getChildAt(i));
			}
		}
	}
}
