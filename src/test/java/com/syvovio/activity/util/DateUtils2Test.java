package com.syvovio.activity.util;

import static org.junit.Assert.assertEquals;

import com.syvovio.activity.widget.other.datepicker.LunarCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * The calendar rules that the anniversary list and AnniversaryTask count with: solar dates read
 * on the lunar calendar (leap months among them), and the days left to a yearly solar or lunar
 * date (the lunar ones against a day-by-day walk of the lunar calendar).
 */
@RunWith(RobolectricTestRunner.class)
public class DateUtils2Test {

    private static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    /** Days from today to the next day (today included) that is the lunar month and day, day by day; with eve, to the day before it. */
    private static int daysTo(int month, int day, boolean eve) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, eve ? 1 : 0);
        for (int k = 0; ; k++, c.add(Calendar.DATE, 1)) {
            int[] lunar = LunarCalendar.toLunar(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
            if (lunar[1] == month && lunar[2] == day && lunar[3] == 0) {
                return k;
            }
        }
    }

    @Test
    public void solarDatesReadOnTheLunarCalendarWithLeapMonths() {
        assertEquals("2024年正月初一", DateUtils2.toLunarString(date(2024, 2, 10)));
        assertEquals("2022年腊月三十", DateUtils2.toLunarString(date(2023, 1, 21)));
        // 2020 repeats the 4th month, 2023 the 2nd
        assertEquals("2020年四月三十", DateUtils2.toLunarString(date(2020, 5, 22)));
        assertEquals("2020年润四月初一", DateUtils2.toLunarString(date(2020, 5, 23)));
        assertEquals("2020年五月初一", DateUtils2.toLunarString(date(2020, 6, 21)));
        assertEquals("2023年润二月初一", DateUtils2.toLunarString(date(2023, 3, 22)));
    }

    @Test
    public void lunarYearlyDatesCountToTheirNextLunarAnniversary() {
        // mid-autumn 1990 and the new year of 1985
        assertEquals(daysTo(8, 15, false), DateUtils2.daysBetween(date(1990, 10, 3), "0", true));
        assertEquals(daysTo(1, 1, false), DateUtils2.daysBetween(date(1985, 2, 20), "0", true));
        // the 30th of the 12th month comes on the 29th in a year whose 12th month is short: the eve
        assertEquals(daysTo(1, 1, true), DateUtils2.daysBetween(date(2023, 1, 21), "0", true));
    }

    @Test
    public void solarYearlyDatesCountToTheirNextAnniversaryAndOthersTheDaysSince() {
        LocalDate today = LocalDate.now();
        for (int[] day : new int[][] {{1, 1}, {12, 31}, {today.getMonthValue(), today.getDayOfMonth()}}) {
            LocalDate next = LocalDate.of(today.getYear(), day[0], day[1]);
            next = next.isBefore(today) ? next.plusYears(1) : next;
            assertEquals(ChronoUnit.DAYS.between(today, next), DateUtils2.daysBetween(date(2000, day[0], day[1]), "1|3", false));
        }
        assertEquals(10, DateUtils2.daysBetween(new Date(System.currentTimeMillis() - 10 * 86400000L), null, false));
    }
}
