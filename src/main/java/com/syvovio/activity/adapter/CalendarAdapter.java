/*
 * The constructor works out the Sunday that starts the requested week and fills seven Calendar
 * copies from it. The getters read year, month and day from those copies. getView renders each
 * cell as a centered TextView and compares it with the current time on every call. The selected
 * index can be changed later with setSelectedPosition.
 */
package com.syvovio.activity.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;

/**
 * 一周的日历格：某年某月的第 week 周（第 1 周含 1 号，每周从星期日起），7 格依次为星期日到星期六，
 * 前后可以是相邻月份的日子。选中的一格高亮，今天以后的日子变灰。
 */
public class CalendarAdapter extends BaseAdapter {
	private final Context context;
	private final Drawable selectedBackground;
	private final Calendar[] days = new Calendar[7];
	private int selectedPosition;

	/**
	 * @param month 1-12
	 * @param selectedBackground 选中格的背景，null 为默认的颜色
	 * @param maxWeek 该月的周数
	 * @param firstWeek 是否为该月的第 1 周
	 */
	public CalendarAdapter(Context context, Resources resources, Drawable selectedBackground, int year, int month, int week,
			int maxWeek, int selectedPosition, boolean firstWeek) {
		this.context = context;
		this.selectedBackground = selectedBackground;
		this.selectedPosition = selectedPosition;
		Calendar first = Calendar.getInstance();
		// clear() zeroes the time fields, so every cell starts at midnight; the future test in
		// getView relies on this.
		first.clear();
		first.set(year, month - 1, 1);
		// Goes back to the Sunday on or before the 1st (Sunday is 1), then forward by whole weeks.
		// For 1 March 2023, a Wednesday (4), week 1 gives 0 - 3 = -3, which is 26 Feb, so the
		// cells are 26 Feb to 4 Mar; week 2 gives 7 - 3 = 4, which is 5 Mar.
		first.add(Calendar.DAY_OF_MONTH, (week - 1) * 7 - (first.get(Calendar.DAY_OF_WEEK) - 1));
		for (int i = 0; i < 7; i++) {
			// Each cell gets its own clone, so the add on one cell does not move the others; add
			// carries over into the neighbouring month or year.
			days[i] = (Calendar) first.clone();
			days[i].add(Calendar.DAY_OF_MONTH, i);
		}
	}

	/** 今天所在的格，本周没有今天时为选中的格 */
	public int getTodayPosition() {
		Calendar today = Calendar.getInstance();
		for (int i = 0; i < 7; i++) {
			// Matches on year and day of year, so the time of day is ignored.
			if (days[i].get(Calendar.YEAR) == today.get(Calendar.YEAR)
					&& days[i].get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
				return i;
			}
		}
		// Falls back to the selection when the week does not contain today.
		return selectedPosition;
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}

	public int getYearAt(int position) {
		return days[position].get(Calendar.YEAR);
	}

	/** 1-12 */
	public int getMonthAt(int position) {
		// Calendar.MONTH counts from 0, so one is added.
		return days[position].get(Calendar.MONTH) + 1;
	}

	public String getDayAt(int position) {
		return String.valueOf(days[position].get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public int getCount() {
		return days.length;
	}

	@Override
	public Object getItem(int position) {
		return days[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses convertView only when it is a TextView. Every property below is set again on each
		// call, because a reused view still carries another cell's text and colours.
		TextView day = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		day.setGravity(Gravity.CENTER);
		// setPadding takes raw pixels, so the height of a cell varies with the screen density.
		day.setPadding(0, 16, 0, 16);
		day.setText(getDayAt(position));
		// A cell is in the future when its midnight is after now. Today is not grey, because its
		// midnight has passed, but tomorrow is.
		boolean future = days[position].after(Calendar.getInstance());
		if (position == selectedPosition) {
			day.setTextColor(Color.WHITE);
			if (selectedBackground != null) {
				day.setBackgroundDrawable(selectedBackground);
			} else {
				// With no drawable given, a fixed background colour marks the selected cell.
				day.setBackgroundColor(Color.parseColor("#4FD5D3"));
			}
		} else {
			// Cells that are not selected use one text colour for future days and another for
			// today and past days, on a transparent background.
			day.setTextColor(future ? Color.parseColor("#bbbbbb") : Color.parseColor("#3c3c3c"));
			day.setBackgroundColor(Color.TRANSPARENT);
		}
		return day;
	}
}
