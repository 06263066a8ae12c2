/*
 * Supplies wheel items computed from a min, max and step, or, in lunar month or lunar day mode,
 * names read from string array resources. In plain mode, index i shows min + step*i with an
 * optional suffix, and value/index conversion uses that same arithmetic. Lunar month mode ignores
 * min, max and step for the count and inserts a leap month entry after its base month when
 * leapMonth is nonzero.
 */
package com.syvovio.activity.widget.other.datepicker;

import com.syvovio.CHApplication;
import com.syvovio.common.EmptyUtils;
import com.syvovio.mhome.R;

/**
 * 按最小值、最大值和步长生成数据的适配器，支持农历月和农历日
 */
public class DateRangeWheelAdapter extends WheelDataAdapter {

	private int min;
	private int max;
	private int step;
	private String suffix;
	private boolean isLunar = false;
	private boolean isLunarDay = false;
	private int leapMonth = 0;
	private String monthNames[] = null;
	private String dayNames[] = null;

	/**
	 * Constructor
	 */
	public DateRangeWheelAdapter(int min, int max, int step, String suffix) {
		this.min = min;
		this.max = max;
		this.step = step;
		this.suffix = suffix;
	}

	@Override
	public int getItemCount() {
		// The plain count leaves max out: min 1, max 13, step 1 gives 12 items, 1 through 12.
		// Lunar month mode gives 13 items with a leap month and 12 without.
		return isLunar ? (leapMonth != 0 ? 13 : 12) : (max - min) / step;
	}

	@Override
	public String getItem(int index) {
		if (isLunar) {
			if (monthNames == null) {
				monthNames = CHApplication.getInstance().getResources()
						.getStringArray(R.array.lunar_month);
			}
			if (leapMonth == 0) {
				return monthNames[index];
			} else {
				if (leapMonth == 9) {
				}
				// With leapMonth 4, indices 0 to 3 show the first four names, index 4 shows the
				// leap prefix plus the fourth name, and indices 5 to 12 show names 4 to 11.
				if (index < leapMonth) {
					return monthNames[index];
				} else if (index == leapMonth) {
					return "润" + monthNames[index - 1];
				} else {
					return monthNames[index - 1];
				}
			}
		} else if (isLunarDay) {
			if (dayNames == null) {
				dayNames = CHApplication.getInstance().getResources()
						.getStringArray(R.array.lunar_day);
			}
			return dayNames[index];
		} else {
			int v = min + step * index;
			if (!EmptyUtils.isEmptyString(this.suffix)) {
				return String.valueOf(v + this.suffix);
			} else {
				return String.valueOf(v);
			}
		}
	}

	@Override
	public int valueToIndex(int value) {
		return (value - min) / step;
	}

	@Override
	public void setMinValue(int minValue) {
		this.min = minValue;
	}

	@Override
	public int indexToValue(int index) {
		// With min 1, step 1 and leapMonth 4, index 3 and index 4 both map to 4, the leap month
		// sharing its base month's value, and index 5 maps to 5. Use isLeapMonth to tell the leap
		// entry apart.
		int result = index * step + min;
		if (!isLunar) {
			return result;
		}
		if (leapMonth == 0 || result <= leapMonth) {
			return result;
		}
		return result - 1;
	}

	@Override
	public int indexOfItem(String item) {
		// Always returns 0, whatever the item.
		return 0;
	}

	/**
	 * 设置是否为农历月及闰月
	 * 
	 * @param isLunar
	 * @param leapMonth
	 */
	public void setLunarMode(boolean isLunar, int leapMonth) {
		this.isLunar = isLunar;
		this.leapMonth = leapMonth;
	}

	/**
	 * 设置是否为农历天
	 * 
	 * @param isLunarDay
	 */
	public void setLunarDayMode(boolean isLunarDay) {
		this.isLunarDay = isLunarDay;
	}

	/**
	 * 检查是否闰月
	 * 
	 * @param idx
	 * @return
	 */
	public boolean isLeapMonth(int idx) {
		return isLunar && leapMonth != 0 && idx == leapMonth;
	}
}
