/*
 * Adapter that keeps items in its own list, reports counts and items from that list, and hands row
 * creation to getItemView.
 */
package com.syvovio.map.baidu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 持有自己的一份数据列表的适配器，子类只需画出每一行
 */
public abstract class BaseDataAdapter<T> extends BaseAdapter {
	private final List<T> items = new ArrayList<T>();

	public void addItems(List<T> list) {
		// A null list is ignored. Items are added to the end, so call clearItems first to replace
		// the contents.
		if (list != null) {
			items.addAll(list);
		}
	}

	/**
	 * Neither adding nor clearing notifies observers; callers must call notifyDataSetChanged
	 * themselves.
	 */
	public void clearItems() {
		items.clear();
	}

	public List<T> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they change when items move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItemView(position, convertView, parent);
	}

	protected abstract View getItemView(int position, View convertView, ViewGroup parent);

	/**
	 * 释放行视图持有的资源
	 */
	protected abstract void release();
}
