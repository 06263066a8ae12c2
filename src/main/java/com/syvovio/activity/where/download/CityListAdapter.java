/*
 * Adapts province groups and their cities to an expandable list. Group rows use the platform
 * one-line layout with the group record's name, and child rows are built by
 * CityRecordAdapter.recordView. After a download button press, this adapter and the linked
 * hot-city adapter are both told to refresh.
 */
package com.syvovio.activity.where.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.syvovio.map.baidu.OfflineMapManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 全国城市列表：第 i 组的城市在 categories 中以 i 为键
 */
public class CityListAdapter extends BaseExpandableListAdapter {
	private final ArrayList<MKOLSearchRecord> groups;
	private final Context context;
	/**
	 * Looked up with an int position that autoboxes to Integer, so keys must be Integer objects
	 * for a lookup to match.
	 */
	private final Map<Object, ArrayList<MKOLSearchRecord>> categories;
	private final OfflineMapManager manager;
	private CityRecordAdapter cityRecordAdapter;

	public CityListAdapter(ArrayList<MKOLSearchRecord> groups, Context context,
			Map<Object, ArrayList<MKOLSearchRecord>> categories, OfflineMapManager manager) {
		this.groups = groups;
		this.context = context;
		this.categories = categories;
		this.manager = manager;
	}

	/**
	 * 按钮改变下载状态后一并刷新的热门城市列表
	 */
	public void setCityRecordAdapter(CityRecordAdapter cityRecordAdapter) {
		this.cityRecordAdapter = cityRecordAdapter;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<MKOLSearchRecord> cities = categories.get(groupPosition);
		// A group with no entry reports zero children, so the list does not ask getChild or
		// getChildView for it.
		return cities == null ? 0 : cities.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return categories.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are positions and hasStableIds is false, so the list does not rely on them across
		// data changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are recycled; the name is set on every call so a reused row shows the right
			// group.
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(groups.get(groupPosition).cityName);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return CityRecordAdapter.recordView(context, manager, categories.get(groupPosition).get(childPosition),
				convertView, parent, new Runnable() {
					public void run() {
						// Both lists show the same download state, so a press in a child row
						// refreshes this list and, if linked, the hot-city list.
						notifyDataSetChanged();
						if (cityRecordAdapter != null) {
							cityRecordAdapter.notifyDataSetChanged();
						}
					}
				});
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
