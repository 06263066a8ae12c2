/*
 * Vertical container that inflates its @Page layout through ViewInjector and adds the result as
 * its child. The injected container, line layout and line image are held as fields.
 */
package com.syvovio.mall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvovio.common.ViewInjector;
import com.syvovio.inject.Page;
import com.syvovio.inject.ViewInject;
import com.syvovio.mall.base.DefaultLayout;
import com.syvovio.mhome.R;

@Page(pageId = R.layout.mall_tab_pager_navigator_layout)
public class TabPagerNavigatorLayout extends DefaultLayout {

	private int currentPosition = 0;

	@ViewInject(id = R.id.container)
	private LinearLayout container;

	@ViewInject(id = R.id.line_layout)
	private FrameLayout lineLayout;

	@ViewInject(id = R.id.line)
	private ImageView lineView;

	private SparseArray<Object> tabViews = new SparseArray<Object>();

	/**
	 * Delegates with null attributes, so code-created and XML-inflated instances take the same
	 * path.
	 */
	public TabPagerNavigatorLayout(Context context) {
		this(context, null);
	}

	public TabPagerNavigatorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = ViewInjector.getInstance().inflateView(
				this, context, true);
		addView(view);
		setOrientation(LinearLayout.VERTICAL);
	}

}
