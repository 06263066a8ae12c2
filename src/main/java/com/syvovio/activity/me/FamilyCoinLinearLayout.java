/*
 * Lays out family member rows from an adapter inside a LinearLayout, building one fresh view per
 * item rather than recycling. setAdapter stores the adapter and appends the rows, but never
 * removes existing children, so the caller has to clear the layout first, as refreshMembers does.
 */
package com.syvovio.activity.me;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.syvovio.common.Logger;

/**
 * 按适配器逐项添加子视图的线性布局，用于显示家庭成员
 */
public class FamilyCoinLinearLayout extends LinearLayout {

	private FamilyMemberAdapter adapter;

	public FamilyCoinLinearLayout(Context context) {
		super(context);
	}

	public FamilyCoinLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addAdapterViews() {
		final int count = adapter.getCount();
		View viewAdapter;
		for (int i = 0; i < count; i++) {
			try {
				// Each item's view is built with no convertView and no parent, then inserted at
				// index i. An item that throws is logged and skipped.
				viewAdapter = adapter.getDropDownView(i, null, null);
				addView(viewAdapter, i);
			}catch (Exception e) {
				Logger.logError("quxy", "e.getMessage()=" + e.getMessage());
				e.printStackTrace();
			}
			
		}
		
		Log.v("countTAG", ""+count);
	}
	
	public FamilyMemberAdapter getAdapter() {
		return adapter;
	}
	
	/**
	 * Exceptions raised while building the rows, including a null adapter, are printed and
	 * swallowed; the adapter field stays set.
	 */
	public void setAdapter(FamilyMemberAdapter adapter) {
		try{
			this.adapter=adapter;
			addAdapterViews();

		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
