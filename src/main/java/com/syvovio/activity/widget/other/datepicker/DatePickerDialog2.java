/*
 * A popup with year, month and day wheels that can show solar or lunar dates but always hands out
 * a solar date. showWheels rebuilds the wheels whenever the year, month, leap flag or calendar
 * changes. year, month and leap remember what the month and day lists were built for. selected
 * reads the wheels in the current calendar and selectedSolar converts the result back; both the
 * confirm button and the lunar switch rely on this. Results go to the caller's Handler as
 * messages.
 */
package com.syvovio.activity.widget.other.datepicker;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.syvovio.mhome.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 年、月、日三列滚轮的日期弹窗, 可切换为农历. 用 ot_oneroll_popup 中的三列滚轮 (popup_third_picker).
 * 确定时以 what=101 送出所选日期 (公历 Date), 切换农历时以 what=102 送出 Boolean.
 */
public class DatePickerDialog2 extends BasePickerPopup implements
		ScrollableWheelView.OnScrollEndListener, CompoundButton.OnCheckedChangeListener {

	private static final int MIN_YEAR = 1901;
	private static final int MAX_YEAR = 2100;

	/**
	 * No initializers: bindPicker sets these during the base constructor.
	 */
	private WheelView yearWheel;
	private WheelView monthWheel;
	private WheelView dayWheel;
	private CheckBox lunarBox;

	private Handler handler;
	/**
	 * The first year on the year wheel. A year's wheel index is year - minYear, so 1990 sits at
	 * index 89 when minYear is 1901.
	 */
	private int minYear;
	private DateRangeWheelAdapter monthAdapter;
	private boolean lunar;
	/** 月、日两列按这个年月(农历时为农历年月及是否闰月)建的 */
	private int year;
	private int month;
	private boolean leap;

	/**
	 * @param minDate
	 *            最早可选的年份所在日期, null 为 1901 年
	 * @param maxDate
	 *            最晚可选的年份所在日期, null 为 2100 年
	 * @param date
	 *            初始日期, null 为今天
	 * @param mode
	 *            1: 年月日, 调用者都用这一种
	 */
	public DatePickerDialog2(Activity activity, Handler handler, Date minDate,
			Date maxDate, Date date, int mode) {
		super(activity);
		this.handler = handler;
		minYear = minDate == null ? MIN_YEAR : yearOf(minDate);
		int maxYear = maxDate == null ? MAX_YEAR : yearOf(maxDate);
		// The second bound is passed as one past the last year, like 13 for months and days + 1
		// for days below.
		yearWheel.setAdapter(new DateRangeWheelAdapter(minYear, maxYear + 1, 1, "年"));
		setDate(date);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.ot_oneroll_popup;
	}

	@Override
	protected int getPickerId() {
		return R.id.popup_third_picker;
	}

	@Override
	protected void bindPicker(View layout, PickerLayout picker) {
		yearWheel = (WheelView) picker.findViewById(R.id.wheel_roll1);
		monthWheel = (WheelView) picker.findViewById(R.id.wheel_roll2);
		dayWheel = (WheelView) picker.findViewById(R.id.wheel_roll3);
		// Only the year and month wheels report scroll ends, because only they change which months
		// exist and how long the month is.
		yearWheel.setScrollListener(this);
		monthWheel.setScrollListener(this);
		lunarBox = (CheckBox) layout.findViewById(R.id.cb_lunar);
		lunarBox.setOnCheckedChangeListener(this);
		layout.findViewById(R.id.btn_gender_comfirm).setOnClickListener(this);
	}

	/**
	 * null 为今天
	 */
	public void setDate(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date == null ? new Date() : date);
		// Calendar months count from 0, hence the + 1.
		showDate(new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE) });
	}

	public void setShowLunarOption(boolean show) {
		lunarBox.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Like a tap on the switch: the wheels change calendar and 102 is posted if the state changes.
	 */
	public void setLunar(boolean lunar) {
		lunarBox.setChecked(lunar);
	}

	public void show() {
		showPopup();
	}

	/**
	 * Shown over a map without dimming the window.
	 */
	public void showOnMap() {
		showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// The selection is read as solar before lunar is flipped, because selected interprets the
		// wheels in the current calendar; after the flip it would read solar numbers as lunar.
		// showDate then shows that solar date in the new calendar.
		int[] solar = selectedSolar();
		lunar = checked;
		showDate(solar);
		send(102, Boolean.valueOf(checked));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_gender_comfirm) {
			int[] solar = selectedSolar();
			Calendar c = Calendar.getInstance();
			// clear zeroes the time fields, so the Date is local midnight rather than carrying the
			// current time of day.
			c.clear();
			c.set(solar[0], solar[1] - 1, solar[2]);
			send(101, c.getTime());
			dismiss();
		}
	}

	/**
	 * A new year or month rebuilds the month list (the leap month moves) and the day list.
	 */
	@Override
	public void onScrollEnd(View wheel) {
		int[] v = selected();
		// A change of day alone matches the stored values and rebuilds nothing.
		if (v[0] != year || v[1] != month || (v[3] == 1) != leap) {
			showWheels(v[0], v[1], v[2], v[3] == 1);
		}
	}

	private void showDate(int[] solar) {
		if (lunar) {
			int[] l = LunarCalendar.toLunar(solar[0], solar[1], solar[2]);
			showWheels(l[0], l[1], l[2], l[3] == 1);
		} else {
			showWheels(solar[0], solar[1], solar[2], false);
		}
	}

	private void showWheels(int year, int month, int day, boolean leap) {
		int leapMonth = lunar ? LunarCalendar.leapMonth(year) : 0;
		// The leap flag survives only if the month really is the year's leap month. In solar mode
		// leapMonth is 0 and months start at 1, so the flag is always false.
		leap = leap && month == leapMonth;
		this.year = year;
		this.month = month;
		this.leap = leap;
		// The month and day adapters are replaced on each call, since their contents depend on the
		// year and month.
		yearWheel.setCurrentIndex(year - minYear);

		monthAdapter = new DateRangeWheelAdapter(1, 13, 1, "月");
		monthAdapter.setLunarMode(lunar, leapMonth);
		// With leap month 4, month 3 is at index 2, month 4 at 3, leap 4 at 4 and month 5 at 5.
		monthWheel.setAdapter(monthAdapter);
		// The leap month comes right after the month it repeats.
		monthWheel.setCurrentIndex(month - 1 + (leapMonth != 0 && (month > leapMonth || leap) ? 1 : 0));

		int days;
		if (!lunar) {
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(year, month - 1, 1);
			// getActualMaximum gives the real month length, for example 29 for February 2024.
			days = c.getActualMaximum(Calendar.DATE);
		} else if (leap) {
			days = LunarCalendar.leapMonthDays(year);
		} else {
			days = LunarCalendar.getLunarMonthDays(year, month);
		}
		DateRangeWheelAdapter dayAdapter = new DateRangeWheelAdapter(1, days + 1, 1, "日");
		dayAdapter.setLunarDayMode(lunar);
		dayWheel.setAdapter(dayAdapter);
		// A day past the new month's end is clamped, so day 31 moving into a 30-day month lands on
		// day 30.
		dayWheel.setCurrentIndex(Math.min(day, days) - 1);
	}

	/**
	 * @return {年, 月, 日, 是否闰月}, 农历时为农历
	 */
	private int[] selected() {
		int index = monthWheel.getCurrentIndex();
		// The month index goes through the adapter because, in a lunar year with a leap month,
		// index and month number differ from the leap month on.
		return new int[] { minYear + yearWheel.getCurrentIndex(), monthAdapter.indexToValue(index),
				dayWheel.getCurrentIndex() + 1, monthAdapter.isLeapMonth(index) ? 1 : 0 };
	}

	private int[] selectedSolar() {
		int[] v = selected();
		// The lunar path returns three values and the solar path four; callers use only the first
		// three.
		return lunar ? LunarCalendar.toSolar(v[0], v[1], v[2], v[3] == 1) : v;
	}

	private void send(int what, Object obj) {
		if (handler != null) {
			// Without a handler, results are dropped.
			handler.sendMessage(Message.obtain(handler, what, obj));
		}
	}

	private static int yearOf(Date date) {
		Calendar c = Calendar.getInstance();
		// Uses the default time zone, as setDate and onClick do.
		c.setTime(date);
		return c.get(Calendar.YEAR);
	}
}
