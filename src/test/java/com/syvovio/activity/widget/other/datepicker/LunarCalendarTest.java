package com.syvovio.activity.widget.other.datepicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LunarCalendarTest {

    @Test
    public void solarDatesBecomeLunarWithLeapMonths() {
        assertArrayEquals(new int[] {2024, 1, 1, 0}, LunarCalendar.toLunar(2024, 2, 10));
        assertArrayEquals(new int[] {2023, 1, 1, 0}, LunarCalendar.toLunar(2023, 1, 22));
        assertArrayEquals(new int[] {2020, 1, 1, 0}, LunarCalendar.toLunar(2020, 1, 25));
        // 2020 repeats the 4th month, 2023 the 2nd
        assertArrayEquals(new int[] {2020, 4, 30, 0}, LunarCalendar.toLunar(2020, 5, 22));
        assertArrayEquals(new int[] {2020, 4, 1, 1}, LunarCalendar.toLunar(2020, 5, 23));
        assertArrayEquals(new int[] {2020, 5, 1, 0}, LunarCalendar.toLunar(2020, 6, 21));
        assertArrayEquals(new int[] {2023, 2, 1, 1}, LunarCalendar.toLunar(2023, 3, 22));
    }

    @Test
    public void lunarDatesGoBackToSolar() {
        assertArrayEquals(new int[] {2024, 2, 10}, LunarCalendar.toSolar(2024, 1, 1, false));
        assertArrayEquals(new int[] {2020, 4, 23}, LunarCalendar.toSolar(2020, 4, 1, false));
        assertArrayEquals(new int[] {2020, 5, 23}, LunarCalendar.toSolar(2020, 4, 1, true));
        assertArrayEquals(new int[] {2020, 6, 21}, LunarCalendar.toSolar(2020, 5, 1, false));
        // the leap flag counts only for the year's leap month
        assertArrayEquals(new int[] {2020, 6, 21}, LunarCalendar.toSolar(2020, 5, 1, true));
        // DateUtils2 moves a 30th to the 29th in a short month
        assertEquals(29, LunarCalendar.getLunarMonthDays(2023, 1));
        assertEquals(30, LunarCalendar.getLunarMonthDays(2023, 2));
    }
}
