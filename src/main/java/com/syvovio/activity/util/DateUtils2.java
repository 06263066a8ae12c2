/*
 * Static date helpers: parsing and formatting with SimpleDateFormat patterns, a compact current
 * timestamp, conversion to a lunar-calendar string, and day counts relative to now. The lunar work
 * goes through LunarCalendar, and the month and day names come from string arrays in the
 * application resources. Parse and format failures print a stack trace and return null or an empty
 * string instead of throwing.
 */
package com.syvovio.activity.util;

import com.syvovio.CHApplication;
import com.syvovio.activity.widget.other.datepicker.LunarCalendar;
import com.syvovio.common.Logger;
import com.syvovio.mhome.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils2 {
	/**
	 * 解析日期
	 *
	 * @param time
	 *            要解析的日期时间,为null时返回null
	 */
	public static Date parseDate(String time, String dateFormat) {
		// Besides nulls, any pattern shorter than the ten characters of "yyyy-MM-dd" is refused
		// with null.
		if (null == dateFormat || null == time
				|| dateFormat.length() < "yyyy-MM-dd".length()) {
			return null;
		}

		SimpleDateFormat format = new SimpleDateFormat(dateFormat);

		try {
			return format.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 格式化日期
	 */
	public static String formatDate(Date date, String dateFormat) {
		if (null == dateFormat || null == date) {
			return null;
		}
		// If formatting throws, the caller gets this empty string rather than null.
		String nowTime = "";
		try{
			SimpleDateFormat format = new SimpleDateFormat(dateFormat);

			nowTime = format.format(date);
			Logger.logInfo("datelog", "时间是:"+nowTime);
		}catch (Exception e){
			e.printStackTrace();
		}


		return nowTime;
	}

	public static String nowTimestamp(){

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(new Date().getTime());
		// Fourteen digits running from year down to seconds, with no separators.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

		return format.format(c.getTime())==null?"camera":format.format(c.getTime());
	}

	/**
	 * 将日期转换为农历字符串
	 *
	 * @param date 要转换的日期
	 * @return 返回农历字符串
	 */
	public static String toLunarString(Date date) {
		if(date == null)
			return null;

		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// LunarCalendar takes a 1-based month; its result is read below as lunar year, month, day
		// and a leap-month flag at indexes 0 to 3.
		int[] lunar = LunarCalendar.toLunar(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));

		int year = lunar[0];
		int month = lunar[1];
		int day = lunar[2];
		boolean leap = lunar[3] == 1;

		String[] months =CHApplication.getInstance().getResources().getStringArray(R.array.lunar_month);
		String[] days =CHApplication.getInstance().getResources().getStringArray(R.array.lunar_day);

		// The 1-based lunar month and day index the resource arrays minus one, so a leap month
		// reuses the ordinary month name with "润" in front.
		String str = year + "年";
		if(leap){
			str += "润" + months[month - 1];
		}else{
			str += months[month - 1];
		}
		str += days[day - 1];

		return str;
	}

	/**
	 * Returns a day count whose direction depends on the case: with no repeat type, the whole days
	 * elapsed since date (positive for past dates). With a repeat type, the days until its next
	 * yearly occurrence, matched by lunar month and day when isLunar is set and by solar month and
	 * day otherwise.
	 */
	public static int daysBetween(Date date, String repeatType, boolean isLunar){
		int retVal = 0;

		Calendar c = Calendar.getInstance();
		if(repeatType == null){			// 不重复
			c.setTime(date);
			// 86400000 ms is one day; integer division drops any partial day.
			retVal = (int)((System.currentTimeMillis() - c.getTimeInMillis()) / 86400000);
		}else if(isLunar){		 		// 重复, 并且是农历
			// 当前公历日转农历获得当前农历年
			int[] nY = LunarCalendar.toLunar(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));

			// 将日期月日转换为农历月日
			c.setTime(date);
			// Only the lunar month and day of date are kept; the year comes from today's lunar
			// year.
			int[] nd = LunarCalendar.toLunar(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));

			int m = nd[1];
			int d = nd[2];
			int y = nY[0];

			// 相比之下，如果本月已过此日，数字更大，年份则+1即可
			if(nY[1] >= nd[1]){
				// Moves to next lunar year when this year's occurrence has passed. Example: today
				// 5/10, target 5/8 gives next year; today 3/10, target 5/8 stays this year; the
				// same day also stays this year.
				if(nY[1] != nd[1] || nY[2] > nd[2])
					++y;
			}

			// 查看当地农历该月是否有30天
			if(d == 30 && LunarCalendar.getLunarMonthDays(y, m) == 29)
				d = 29;

			// 再次转换回公历
			int newDate[] = LunarCalendar.toSolar(y, m, d, false);

			// 计算天数
			long next = System.currentTimeMillis();
			// Only the date fields are set, so the target keeps the current clock time and the
			// difference is measured clock time to clock time.
			Calendar target = Calendar.getInstance();
			target.set(Calendar.YEAR, newDate[0]);
			target.set(Calendar.MONTH, newDate[1] - 1);
			target.set(Calendar.DATE, newDate[2]);

			retVal = (int)((target.getTimeInMillis() - next) / 86400000);
		}else {							// 重复, 并且是公历
			int nY = c.get(Calendar.YEAR);
			int nDay = c.get(Calendar.DAY_OF_YEAR);
			c.setTime(date);
			c.set(Calendar.YEAR, nY);
			// Moves date's month and day into the current year; under the default lenient
			// Calendar, Feb 29 in a non-leap year rolls to Mar 1.
			int yDay = c.get(Calendar.DAY_OF_YEAR);

			retVal = yDay - nDay;

			// 如果天数小于0，那就是说明明年的这个时间, 计算当前的天数 + 明年的天数
			if(retVal < 0){
				// Taken before the year is incremented, so this is the length of the current year.
				int nYLast = c.getActualMaximum(Calendar.DAY_OF_YEAR);
				c.set(Calendar.YEAR, ++nY);
				// Example: today is day 360 of a 365-day year and the anniversary is day 5 of next
				// year, so 365 - 360 + 5 = 10.
				retVal = nYLast - nDay + c.get(Calendar.DAY_OF_YEAR);
			}
		}

		return retVal;
	}

}
