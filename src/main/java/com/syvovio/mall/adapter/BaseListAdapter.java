/*
 * Base adapter that keeps rows in a list and reports the count and the items by position. It gives
 * subclasses a context, an activity when there is one, an image cache and a two-decimal price
 * format.
 */
package com.syvovio.mall.adapter;

import android.app.Activity;
import android.content.Context;
import android.widget.BaseAdapter;

import org.core.image.cache.ImageCache;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 共用的普通列表Adapter
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
	protected ImageCache imageCache;

	protected DecimalFormat priceFormat = new DecimalFormat("0.00");
	protected Context context;
	protected List<T> items = new ArrayList<T>();
	protected Activity activity;

	public BaseListAdapter(Context context) {
		this.context = context;
		if (context instanceof Activity) {
			// activity stays null when the context is not an activity.
			activity = (Activity) context;
		}
		if (imageCache == null) {
			imageCache = ImageCache.create(this.context, "image/");
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are just positions, so they change when items shift.
		return position;
	}

	/**
	 * 清空列表
	 */
	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	/**
	 * @return 列表数据
	 */
	public List<T> getItems() {
		return items;
	}

	/**
	 * @param items
	 *            列表数据
	 */
	public void setItems(List<T> items) {
		// Keeps the caller's list itself, so the caller's later changes appear after the next
		// notifyDataSetChanged; a null list would break getCount.
		this.items = items;
		notifyDataSetChanged();
	}
}
