/*
 * Builds a row of text tabs for a ViewPager and keeps their colours in step with the current page.
 * setViewPager creates one equally wide tab per adapter page, adds its own page listener to the
 * pager, and colours the current tab. That listener recolours the tabs on each selection and
 * forwards every event to the optional delegate. The pager's adapter must be set before
 * setViewPager is called.
 */
package com.syvovio.activity.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager 的标签条：每页一个标签（页的 getPageTitle），点标签翻到那页，当前页的标签高亮。
 * 翻页事件转给 setOnPageChangeListener 给的监听者。
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
	private static final int SELECTED_COLOR = Color.rgb(0xF0, 0x80, 0x00);
	private static final int NORMAL_COLOR = Color.DKGRAY;

	private final LinearLayout tabsLayout;
	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegate;
	private int selectedPosition;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Lets the tab row stretch to the full width when the tabs are narrower than the strip.
		setFillViewport(true);
		tabsLayout = new LinearLayout(context);
		addView(tabsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// Old tabs are dropped so that the row matches the new pager's page count.
		tabsLayout.removeAllViews();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Changing the page fires onPageSelected, which then recolours the tabs.
					PagerSlidingTabStrip.this.pager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 splits the row evenly among the tabs.
			tabsLayout.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		// addOnPageChangeListener keeps any other listeners the pager already has.
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (delegate != null) {
					delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				select(position);
				if (delegate != null) {
					delegate.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (delegate != null) {
					delegate.onPageScrollStateChanged(state);
				}
			}
		});
		// Colours the starting tab, since no onPageSelected arrives for the page already shown.
		select(pager.getCurrentItem());
	}

	private void select(int position) {
		selectedPosition = position;
		for (int i = 0; i < tabsLayout.getChildCount(); i++) {
			((TextView) tabsLayout.getChildAt(i)).setTextColor(i == position ? SELECTED_COLOR : NORMAL_COLOR);
		}
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		// Read at event time, so the delegate may be set before or after setViewPager.
		this.delegate = listener;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}
}
