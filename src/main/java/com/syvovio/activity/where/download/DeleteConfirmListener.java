/*
 * Removes the offline map of the city whose delete button stored selectedElement, then updates the
 * activity's views.
 */
package com.syvovio.activity.where.download;

import com.syvovio.activity.widget.ConfirmDialog;

/**
 * 确认删除选中城市的离线地图，然后刷新下载列表和当前城市的状态
 */
public class DeleteConfirmListener implements ConfirmDialog.DeleteListener {
	private final BaiduOfflineMapActivity activity;

	public DeleteConfirmListener(BaiduOfflineMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDelete() {
		activity.offlineMapManager.remove(activity.selectedElement.cityID);
		// The download list is rebuilt before the adapter is notified, so the list view sees the
		// city gone.
		activity.refreshDownloadList();
		activity.downloadingAdapter.notifyDataSetChanged();
		activity.updateBottomBar();
		activity.updateCityStatus();
	}
}
