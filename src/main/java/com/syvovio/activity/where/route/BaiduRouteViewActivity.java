/*
 * Builds the rows of a route step list. getStepType maps a step's text to the drawable id that is
 * stored as StepItem.type. StepItem holds one step, and StepAdapter draws each item as an icon
 * plus text, with a connecting line below every row except the last. The outer class only holds
 * these static members.
 */
package com.syvovio.activity.where.route;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.search.core.RouteNode;
import com.syvovio.map.baidu.BaseDataAdapter;
import com.syvovio.mhome.R;

import java.util.List;

/**
 * 路线步骤列表的部件：步骤项、适配器和按文字判断的步骤类型（类型即步骤图标）
 */
public class BaiduRouteViewActivity {

	/**
	 * 起点、终点、左转、右转，其余为直行
	 */
	public static int getStepType(String text) {
		// Only exact matches count; any other text, null included, falls through to the straight
		// icon.
		if ("起点".equals(text)) {
			return R.drawable.route_start;
		} else if ("终点".equals(text) || "到达".equals(text)) {
			return R.drawable.route_end;
		} else if ("左转".equals(text)) {
			return R.drawable.route_left;
		} else if ("右转".equals(text)) {
			return R.drawable.route_right;
		}
		return R.drawable.route_straight;
	}

	/**
	 * Plain holder filled through setters; the adapter reads its fields directly, and node is only
	 * stored here.
	 */
	public static class StepItem {
		private int type;
		private String text;
		private String subText;
		private RouteNode node;

		public void setType(int type) {
			this.type = type;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setSubText(String subText) {
			this.subText = subText;
		}

		public void setNode(RouteNode node) {
			this.node = node;
		}
	}

	/**
	 * 每步一行：图标、文字（有副文字时接在后面），步骤之间有连线
	 */
	public static class StepAdapter extends BaseDataAdapter<StepItem> {
		private final Context context;

		public StepAdapter(Context context, List<StepItem> items) {
			this.context = context;
			addItems(items);
		}

		@Override
		protected View getItemView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every view below is set again for each position.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.adapter_baidumap_poibus, parent, false);
			}
			StepItem item = getItems().get(position);
			// A null text shows as empty instead of the word "null".
			String text = item.text == null ? "" : item.text;
			((TextView) convertView.findViewById(R.id.poibus_station_name)).setText(
					item.subText == null || item.subText.length() == 0 ? text : text + " " + item.subText);
			((ImageView) convertView.findViewById(R.id.poibus_station_icon)).setBackgroundResource(item.type);
			// Hiding the line on the last row leaves no connector after the final step.
			convertView.findViewById(R.id.poibus_station_line).setVisibility(
					position == getCount() - 1 ? View.GONE : View.VISIBLE);
			return convertView;
		}

		@Override
		protected void release() {
		}
	}
}
