/*
 * Calendar arithmetic for laying out a month grid, with months numbered 1 to 12 and weekdays 0
 * (Sunday) to 6 (Saturday), taken from Calendar.DAY_OF_WEEK minus 1. getWeekCount combines
 * getFirstWeekday, isLeapYear and getDaysInMonth. Each computing method also stores its latest
 * result in an instance field, so concurrent callers sharing one instance overwrite each other's
 * values.
 */
package com.syvovio.activity.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CalendarHelper {
	private int daysInMonth = 0;
	private int firstWeekday = 0;
	private int weekday = 0;

    SimpleDateFormat dateFormat;

    public CalendarHelper() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    }
	/**
	 * 判断某一年是否为闰年
	 */
	public boolean isLeapYear(int year) {
		boolean leapYear = false;
		// Example: 1900 is divisible by 100 but not 400, so false; 2000 is true; 2024 (not a
		// century) is true.
		if ((year % 100 == 0) && (year % 400 == 0)
				|| !(year % 100 == 0) && (year % 4 == 0)) {
			leapYear = true;
		} else {
			leapYear = false;
		}
		return leapYear;
	}
	/**
	 * 获得某年某月的天数
	 */
	public int getDaysInMonth(boolean leapYear, int month) {

		// A month outside 1 to 12 matches no case, so the previously stored daysInMonth is
		// returned (0 on a new instance).
		switch (month) {
		case 1: // January
		case 3: // March
		case 5: // May
		case 7: // July
		case 8: // August
		case 10: // October
		case 12: // December
			daysInMonth = 31;
			break;

		case 2:
			if (leapYear) { // February - leap year ?
				daysInMonth = 29;
			} else { // February - not a leap year.
				daysInMonth = 28;
			}
			break;

		case 4: // April
		case 6: // June
		case 9: // September
		case 11: // November
			daysInMonth = 30;
			break;
		}

		return daysInMonth;
	}

	/**
	 * 某年某月的第一天是星期几
	 */
	public int getFirstWeekday(int year, int month) {
		Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, hence month - 1; the current time of day stays set but
		// does not change the weekday.
		c.set(year, month - 1, 1);
		firstWeekday = c.get(Calendar.DAY_OF_WEEK) - 1;
		return firstWeekday;
	}

	/**
	 * 某年某月某日是属于星期几
	 */
	public int getWeekday(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.set(year, month-1, day);
		weekday = c.get(Calendar.DAY_OF_WEEK) - 1;
		return weekday;
	}


	/**
	 * 某年某月有几个星期，有些月份同时跨越6个星期，此处注意要跟周末的设置对应
	 */
	public int getWeekCount(int year, int month) {

		int fDay = getFirstWeekday(year, month);
		int daysCount = getDaysInMonth(isLeapYear(year), month);
	
		int week = fDay==7?0:fDay;
		// Ceiling division of leading blank cells plus days by 7. Example: a month starting on
		// weekday 5 with 31 days gives 36 cells; 36 % 7 is 1, so 36 / 7 + 1 = 6 weeks.
		return (week+daysCount)%7==0?(week+daysCount)/7:(week+daysCount)/7+1;
	}

}
