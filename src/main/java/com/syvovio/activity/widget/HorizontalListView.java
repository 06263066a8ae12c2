/*
 * Lays out the views of a ListAdapter side by side in a LinearLayout inside a horizontal scroll
 * view. A DataSetObserver rebuilds every item whenever the adapter reports a change. Each rebuilt
 * view gets its own click handler that carries its position.
 */
package com.syvovio.activity.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * 横向滚动的列表：适配器的每一项排成一行，数据变了重排。点击一项通知 OnItemClickListener
 * （parent 为 null）。
 */
public class HorizontalListView extends HorizontalScrollView {
	private final LinearLayout itemsLayout;
	private ListAdapter adapter;
	private AdapterView.OnItemClickListener itemClickListener;
	/**
	 * Registered only with the current adapter; setAdapter first removes it from the old one, so
	 * the old adapter no longer triggers rebuilds.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillItems();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		itemsLayout = new LinearLayout(context);
		addView(itemsLayout);
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		// adapter must not be null here.
		adapter.registerDataSetObserver(observer);
		fillItems();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	private void fillItems() {
		// All item views are discarded and created again with a null convertView, so nothing is
		// recycled between rebuilds.
		itemsLayout.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			View item = adapter.getView(i, null, itemsLayout);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						// The listener is read at click time, so it may be set before or after the
						// adapter.
						itemClickListener.onItemClick(null, v, position, adapter.getItemId(position));
					}
				}
			});
			itemsLayout.addView(item);
		}
	}
}
