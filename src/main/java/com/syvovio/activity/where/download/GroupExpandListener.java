/*
 * Collapses every group of the national list except the one just expanded.
 */
package com.syvovio.activity.where.download;

import android.widget.ExpandableListView;

/**
 * 全国城市列表同时只展开一个省
 */
public class GroupExpandListener implements ExpandableListView.OnGroupExpandListener {
	private final BaiduOfflineMapActivity activity;

	public GroupExpandListener(BaiduOfflineMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		for (int i = 0; i < activity.cityListAdapter.getGroupCount(); i++) {
			if (i != groupPosition) {
				// Collapsing an already collapsed group has no effect, so looping over all other
				// groups is enough.
				activity.nationalCitiesListView.collapseGroup(i);
			}
		}
	}
}
