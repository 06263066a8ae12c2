/*
 * Binds a list of update elements to rows showing name, size and the status text from
 * CityRecordAdapter.statusText. Each row's delete button stores its element and position in the
 * activity. It then opens a confirm dialog whose DeleteConfirmListener acts on that stored
 * element.
 */
package com.syvovio.activity.where.download;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.syvovio.activity.widget.ConfirmDialog;
import com.syvovio.map.baidu.OfflineMapManager;
import com.syvovio.mhome.R;

import java.util.ArrayList;

/**
 * 已下载和下载中的城市：名称、大小、状态；展开后可删除
 */
public class DownloadingAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * Read directly on each call, so changes to this list show after notifyDataSetChanged.
	 */
	private final ArrayList<MKOLUpdateElement> elements;
	private final OfflineMapManager manager;
	private final BaiduOfflineMapActivity activity;

	public DownloadingAdapter(Context context, ArrayList<MKOLUpdateElement> elements, OfflineMapManager manager,
			BaiduOfflineMapActivity activity) {
		this.context = context;
		this.elements = elements;
		this.manager = manager;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.offline_download_item, parent, false);
		}
		final MKOLUpdateElement element = elements.get(position);
		((TextView) convertView.findViewById(R.id.offline_city_name)).setText(element.cityName);
		((TextView) convertView.findViewById(R.id.offline_city_size)).setText(manager.formatDataSize(element.size));
		((TextView) convertView.findViewById(R.id.offline_city_status)).setText(CityRecordAdapter.statusText(context, element));
		// The listener is set on every bind because rows are recycled; it captures this bind's
		// element and position.
		convertView.findViewById(R.id.offline_city_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.selectedElement = element;
				activity.selectedIndex = position;
				// A new dialog is made on each click and kept in the activity's confirmDialog
				// field.
				activity.confirmDialog = new ConfirmDialog(activity, context.getString(R.string.delete_map), Color.RED,
						new DeleteConfirmListener(activity));
				activity.confirmDialog.show();
			}
		});
		return convertView;
	}
}
