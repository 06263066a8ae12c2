/*
 * Runs on the main looper, applying one progress message to the activity's download list.
 */
package com.syvovio.activity.where.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;

/**
 * 下载进度：what 为下载列表中的行，arg1 为百分比；更新该行、当前城市和底部按钮
 */
public class DownloadProgressHandler extends Handler {
	private final BaiduOfflineMapActivity activity;

	public DownloadProgressHandler(BaiduOfflineMapActivity activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// A row index outside the current list is skipped, but city status and bottom bar still
		// update.
		if (msg.what < activity.getDownloadElements().size()) {
			MKOLUpdateElement element = activity.getDownloadElements().get(msg.what);
			MKOLUpdateElement now = activity.offlineMapManager.getUpdateInfo(element.cityID);
			// The ratio comes from the message, while the status is copied from the manager's
			// current info when there is any.
			element.ratio = msg.arg1;
			if (now != null) {
				element.status = now.status;
			}
			activity.downloadingAdapter.notifyDataSetChanged();
		}
		activity.updateCityStatus();
		activity.updateBottomBar();
	}
}
