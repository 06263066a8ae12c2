/*
 * Shows flat lists of city records with their offline map size and download state. The static
 * recordView builds one row for both this adapter and CityListAdapter, asking the offline map
 * manager for the city's update info on each bind. statusText turns that info into the status
 * line, which DownloadingAdapter also uses. The refresh runnable passed in lets each adapter
 * update itself and its linked counterpart.
 */
package com.syvovio.activity.where.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.syvovio.map.baidu.OfflineMapManager;
import com.syvovio.mhome.R;

import java.util.ArrayList;

/**
 * 城市列表（热门城市、搜索结果）：每行城市名、大小、下载状态和下载/暂停按钮
 */
public class CityRecordAdapter extends BaseAdapter {
	private final ArrayList<MKOLSearchRecord> records;
	private final Context context;
	private final OfflineMapManager manager;
	private CityListAdapter cityListAdapter;

	public CityRecordAdapter(ArrayList<MKOLSearchRecord> records, Context context, OfflineMapManager manager) {
		this.records = records;
		this.context = context;
		this.manager = manager;
	}

	/**
	 * 按钮改变下载状态后一并刷新的全国城市列表
	 */
	public void setCityListAdapter(CityListAdapter cityListAdapter) {
		this.cityListAdapter = cityListAdapter;
	}

	@Override
	public int getCount() {
		// A null record list counts as empty.
		return records == null ? 0 : records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return recordView(context, manager, records.get(position), convertView, parent, new Runnable() {
			public void run() {
				notifyDataSetChanged();
				if (cityListAdapter != null) {
					cityListAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * 一个城市的行；省份没有按钮。按钮：下载中或等待中时暂停，否则开始（继续）下载，然后 changed
	 */
	static View recordView(final Context context, final OfflineMapManager manager, final MKOLSearchRecord record,
			View convertView, ViewGroup parent, final Runnable changed) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.offline_city_item, parent, false);
		}
		// statusText and the button treat a null element as not downloaded.
		final MKOLUpdateElement element = manager.getUpdateInfo(record.cityID);
		((TextView) convertView.findViewById(R.id.offline_city_name)).setText(record.cityName);
		((TextView) convertView.findViewById(R.id.offline_city_size)).setText(manager.formatDataSize(record.size));
		((TextView) convertView.findViewById(R.id.offline_city_status)).setText(statusText(context, element));
		ImageView button = (ImageView) convertView.findViewById(R.id.offline_city_down);
		// A ratio of 100 counts as finished even if the status says otherwise, matching
		// statusText.
		boolean finished = element != null && (element.ratio == 100 || element.status == MKOLUpdateElement.FINISHED);
		// Records with child cities are provinces; they and finished cities get no button, and
		// GONE also frees its space in the row.
		button.setVisibility(record.childCities != null || finished ? View.GONE : View.VISIBLE);
		// No element shows more_download, SUSPENDED shows stop, and any other status shows start.
		button.setImageResource(element == null ? R.drawable.more_download
				: element.status == MKOLUpdateElement.SUSPENDED ? R.drawable.stop : R.drawable.start);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the element captured at bind time, not fresh info from the manager.
				if (element != null && (element.status == MKOLUpdateElement.DOWNLOADING
						|| element.status == MKOLUpdateElement.WAITING)) {
					manager.pause(record.cityID);
				} else {
					manager.start(record.cityID);
				}
				// Runs after pause or start so the adapters rebind their rows, which fetches fresh
				// update info.
				changed.run();
			}
		});
		return convertView;
	}

	/**
	 * 下载状态：未下载为空，已下载、下载中（百分比）、等待中、已暂停（百分比）
	 */
	static String statusText(Context context, MKOLUpdateElement element) {
		if (element == null) {
			return "";
		} else if (element.ratio == 100 || element.status == MKOLUpdateElement.FINISHED) {
			return context.getString(R.string.btn_down_city);
		} else if (element.status == MKOLUpdateElement.DOWNLOADING) {
			return context.getString(R.string.offline_map_downloading, element.ratio);
		} else if (element.status == MKOLUpdateElement.WAITING) {
			return context.getString(R.string.offline_map_waiting);
		}
		// Any other status lands here and shows the paused text with the ratio.
		return context.getString(R.string.offline_map_paused, element.ratio);
	}
}
