/*
 * Pins CommonFormat's parsing and formatting in explicit time zones, its null or empty results on
 * bad input, and its emptiness checks for arrays and assorted objects. It also checks its two ways
 * of listing the days between calendars: one that leaves out the end day and one that includes it.
 */
package com.mimevel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class CommonFormatTest {

	/**
	 * Must equal what retrieveObjectDateddMMyyy returns for the test's day at midnight GMT+04:00,
	 * which is 20:00 UTC of the day before.
	 */
	private static final long DEC_16_2026_20H_UTC = 1797451200000L;

	private static Calendar utc(int year, int month, int day, int hour) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear() zeroes seconds and milliseconds, so calendars built here compare equal with
		// equals().
		cal.clear();
		cal.set(year, month, day, hour, 0);
		return cal;
	}

	@Test
	public void parsesAndFormatsDates() {
		Calendar cal = CommonFormat.retriveCalendarByString("17/12/2026", "GMT+10:00");
		assertEquals("GMT+10:00", cal.getTimeZone().getID());
		// The parsed calendar keeps the GMT+10:00 zone, so formatting it gives back the same day.
		assertEquals("17/12/2026", CommonFormat.retrieveObjectStringddMMyyyy(cal.getTime()));

		Date date = CommonFormat.retrieveObjectDateddMMyyy("17/12/2026", "GMT+04:00");
		// Midnight at GMT+04:00 is 4 hours earlier in UTC, so it lands at 20:00 of the previous
		// day.
		assertEquals(DEC_16_2026_20H_UTC, date.getTime());

		cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+10:00"));
		cal.setTimeInMillis(DEC_16_2026_20H_UTC);
		// Formatting uses the calendar's own zone: 20:00 UTC plus 10 hours is 06:00 of the next
		// day.
		assertEquals("17/12/2026", CommonFormat.retrieveObjectStringddMMyyyy(cal));
		assertEquals("2026-12-17 06:00", CommonFormat.retrieveStringbyCalendar(cal, "yyyy-MM-dd HH:mm"));
		// The third argument overrides the calendar's zone, giving the UTC reading.
		assertEquals("2026-12-16 20:00", CommonFormat.retrieveStringbyCalendar(cal, "yyyy-MM-dd HH:mm", "UTC"));
		assertEquals(DEC_16_2026_20H_UTC, CommonFormat.retriveCalendarByStringPattern("2026-12-17 06:00", "yyyy-MM-dd HH:mm", "GMT+10:00").getTimeInMillis());
	}

	@Test
	public void givesNullOrEmptyOnBadInput() {
		// A string that doesn't match the pattern gives null rather than an exception.
		assertNull(CommonFormat.retriveCalendarByString("2026-12-17", "UTC"));
		assertNull(CommonFormat.retrieveObjectDateddMMyyy(null, "UTC"));
		assertNull(CommonFormat.retriveCalendarByStringPattern("17/12/2026", "yyyy-MM-dd", null));
		assertEquals("", CommonFormat.retrieveObjectStringddMMyyyy((Calendar) null));
		assertEquals("", CommonFormat.retrieveObjectStringddMMyyyy((Date) null));
		// An invalid pattern gives an empty string, as null inputs do.
		assertEquals("", CommonFormat.retrieveStringbyCalendar(Calendar.getInstance(), "bad pattern"));
		assertEquals("", CommonFormat.retrieveStringbyCalendar(null, "yyyy", "UTC"));
	}

	@Test
	public void checksEmptiness() {
		assertFalse(CommonFormat.isValidArray(null));
		assertFalse(CommonFormat.isValidArray(new Object[0]));
		// Only a null or zero-length array is invalid; null elements don't count.
		assertTrue(CommonFormat.isValidArray(new Object[] { null }));
		// Integer 0 and -3 are invalid, while Long 0 below is valid, so the number check covers
		// Integer but not Long.
		for (Object invalid : new Object[] { null, false, "", " \t", new HashMap<String, String>(), Collections.emptySet(), new ArrayList<String>(), 0, -3 }) {
			assertFalse(String.valueOf(invalid), CommonFormat.isValidList(invalid));
		}
		for (Object valid : new Object[] { true, " x ", Collections.singletonMap("k", "v"), Arrays.asList(1), 1, 0L, new Object() }) {
			assertTrue(String.valueOf(valid), CommonFormat.isValidList(valid));
		}
	}

	@Test
	public void listsTheDaysBetweenTwoDates() {
		Calendar start = utc(2026, Calendar.DECEMBER, 30, 0);
		Calendar end = utc(2027, Calendar.JANUARY, 2, 12);
		// From the 30th at midnight to the 2nd at noon, getListDay gives the 30th, 31st and 1st,
		// leaving out the end day; daysBetween adds the 2nd, giving 4.
		List<Calendar> days = CommonFormat.getListDay(start, end);
		assertEquals(3, days.size());
		assertEquals("2027-01-01", CommonFormat.retrieveStringbyCalendar(days.get(2), "yyyy-MM-dd"));
		days = CommonFormat.daysBetween(start, end);
		assertEquals(4, days.size());
		assertEquals("2027-01-02", CommonFormat.retrieveStringbyCalendar(days.get(3), "yyyy-MM-dd"));
		// start is unchanged, so both methods step through copies.
		assertEquals(utc(2026, Calendar.DECEMBER, 30, 0), start);
		assertEquals(1, CommonFormat.daysBetween(start, utc(2026, Calendar.DECEMBER, 30, 5)).size());
		assertNull(CommonFormat.getListDay(null, end));
		assertNull(CommonFormat.getListDay(end, start));
		// Equal calendars give null from daysBetween, just as an end before the start does from
		// getListDay.
		assertNull(CommonFormat.daysBetween(start, start));
		assertNull(CommonFormat.daysBetween(start, null));
		Calendar springForward = Calendar.getInstance(TimeZone.getTimeZone("Europe/Madrid"));
		springForward.clear();
		springForward.set(2026, Calendar.MARCH, 28);
		Calendar twoDaysLater = (Calendar) springForward.clone();
		twoDaysLater.add(Calendar.DAY_OF_MONTH, 2);
		// The span crosses a daylight-saving change and is an hour short of two full days, yet the
		// counts stay 2 and 3, as for whole days.
		assertEquals(2, CommonFormat.getListDay(springForward, twoDaysLater).size());
		assertEquals(3, CommonFormat.daysBetween(springForward, twoDaysLater).size());
	}
}
