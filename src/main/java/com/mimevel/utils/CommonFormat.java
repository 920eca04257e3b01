/*
 * Static helpers that convert between Date, Calendar and String values, using dd/MM/yyyy or a
 * caller-given pattern. Others test values for emptiness or list consecutive days between two
 * calendars. Each conversion builds a new SimpleDateFormat per call. Any exception, including null
 * input or a bad pattern, becomes null when parsing and an empty string when formatting. The
 * day-list methods count whole days from millisecond differences corrected by each calendar's DST
 * offset.
 */
package com.mimevel.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class CommonFormat {
	
	/**
	 * Equals 86,400,000 ms; the day counters divide by it, so partial days are truncated.
	 */
	private static final int MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24;

	/**
	 * The text is parsed in the JVM default zone because the formatter gets no zone. timeZone only
	 * sets the zone the returned Calendar uses for its fields, and an unknown zone ID falls back
	 * to GMT.
	 */
	public static Calendar retriveCalendarByString(String fecha, String timeZone) {
	    try {
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			final Calendar dateRequest = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
			dateRequest.setTime(formatter.parse(fecha));
			
			return dateRequest;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Unlike retriveCalendarByString, the text is read as midnight in the given zone.
	 */
	public static Date retrieveObjectDateddMMyyy(String fecha, String timeZone) {
	    try {
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
			return formatter.parse(fecha);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Formats in the calendar's own zone; a null calendar gives an empty string.
	 */
	public static String retrieveObjectStringddMMyyyy(Calendar cal) {
	    try {
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			formatter.setTimeZone(cal.getTimeZone());
			return formatter.format(cal.getTime());
		} catch (Exception e) {
			return "";
		}
	}
	
	public static String retrieveStringbyCalendar(Calendar cal, String pattern) {
	    try {
			SimpleDateFormat formatter = new SimpleDateFormat(pattern);
			formatter.setTimeZone(cal.getTimeZone());
			return formatter.format(cal.getTime());
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * A null or blank tz leaves the JVM default zone, not the calendar's own zone as in the
	 * two-argument overload.
	 */
	public static String retrieveStringbyCalendar(Calendar cal, String pattern, String tz) {
	    try {
			SimpleDateFormat formatter = new SimpleDateFormat(pattern);
	        if (StringUtils.trimToNull(tz) != null) {
	            formatter.setTimeZone(TimeZone.getTimeZone(tz));
	        }
			return formatter.format(cal.getTime());
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Formats in the JVM default zone.
	 */
	public static String retrieveObjectStringddMMyyyy(Date date) {
	    try {
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			return formatter.format(date);
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * The zone affects only parsing; the returned Calendar uses the JVM default zone.
	 */
	public static Calendar retriveCalendarByStringPattern(String fecha, String pattern, String tz) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(pattern);
            if (StringUtils.trimToNull(tz) != null) {
                formatter.setTimeZone(TimeZone.getTimeZone(tz));
            }
            Calendar dateRequest = Calendar.getInstance();
            dateRequest.setTime(formatter.parse(fecha));
            return dateRequest;
        } catch (Exception e) {
            return null;
        }
	}
	
	public static boolean isValidArray(Object[] array){
		if(array == null) {
			return false;
		}
		if(array.length == 0){
			return false;
		}
		return true;		
	}
	
	/**
	 * Checks in order: null is false and a Boolean returns its own value. After that, blank
	 * strings, empty maps, empty collections and Integers below 1 give false. Any other value is
	 * true, for example a Long 0.
	 */
	public static boolean isValidList(Object value) {
		if(value == null) {
			return false;
		}

		if(value instanceof Boolean) {
			return (Boolean) value;
		}
		
		if(value instanceof String) {
			if(((String) value).length() == 0 ) {
				return false;
			}
			if(((String) value).trim().length() == 0 ) {
				return false;
			}
		}
		
		if(value instanceof LinkedHashMap){
			if(((LinkedHashMap<?, ?>) value).size() == 0 ){
				return false;
			}
		} 

		if(value instanceof HashMap) {
			if(((HashMap<?, ?>) value).size() == 0 ) {
				return false;
			}
		} 

		if(value instanceof Map) {
			if(((Map<?, ?>) value).size() == 0 ) {
				return false;
			}
		} 

		if(value instanceof HashSet) {
			if(((HashSet<?>) value).size() == 0 ) {
				return false;
			}
		} 
		
		if(value instanceof Set) {
			if(((Set<?>) value).size() == 0 ) {
				return false;
			}
		} 		
		
		if(value instanceof Collection) {
			if(((Collection<?>) value).size() == 0 ) {
				return false;
			}
		} 
		
		if(value instanceof List) {
			if(((List<?>) value).size() == 0 ) {
				return false;
			}
		}
		
		if(value instanceof ArrayList) {
			if(((ArrayList<?>) value).size() == 0 ) {
				return false;
			}
		}
		
		if(value instanceof Integer) {
			if(((Integer) value).intValue() < 1 ) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns each day from initialDay up to but not including endDay. Returns null when either
	 * argument is null or endDay is not later.
	 */
	public static ArrayList<Calendar> getListDay(Calendar initialDay, Calendar endDay){
		if((initialDay == null) || 
				(endDay == null)){
			return null;
		}
		
		
		if(endDay.compareTo(initialDay) <= 0){
			return null;
		}
		
		// Adding each DST offset keeps a span across a clock change whole. From standard-time
		// midnight to summer-time midnight three days later is 71 hours; adding 3,600,000 ms gives
		// 72 hours, so 3 days.
		long days = (endDay.getTimeInMillis()+endDay.get(Calendar.DST_OFFSET)-initialDay.getTimeInMillis()-initialDay.get(Calendar.DST_OFFSET))/MILLISECONDS_IN_DAY;
		
		int numDay = (int)days;
		
		ArrayList<Calendar> dCalend = new ArrayList<Calendar>(
						numDay);
		Calendar p;
		
		// Example: day D 00:00 to day D+3 00:00 gives numDay 3 and the list D, D+1, D+2. A span
		// under one day gives an empty list.
		for(int x = 0; x < numDay;x++){
			
			// Each entry is a clone, so it keeps initialDay's time of day and zone, and the
			// caller's calendar is left unchanged.
			p = (Calendar)initialDay.clone();
			
			p.add(Calendar.DAY_OF_MONTH, x);
			
			dCalend.add(p);
		}
		
		return dCalend;
	}

	/**
	 * Counts days the same way as getListDay, but also includes endDay's day.
	 */
	public static ArrayList<Calendar> daysBetween(Calendar initialDay, Calendar endDay){
		if((initialDay == null) || 
				(endDay == null)){
			return null;
		}
		
		
		if(endDay.compareTo(initialDay) <= 0){
			return null;
		}
		
		long days = (endDay.getTimeInMillis()+endDay.get(Calendar.DST_OFFSET)-initialDay.getTimeInMillis()-initialDay.get(Calendar.DST_OFFSET))/MILLISECONDS_IN_DAY;
		
		int numDay = (int)days;
		
		ArrayList<Calendar> dCalend = new ArrayList<Calendar>(
						numDay);
		Calendar p;
		
		// Example: day D 00:00 to day D+3 00:00 gives D, D+1, D+2, D+3. A span under one day still
		// yields D alone.
		for(int x = 0; x <= numDay;x++){
			
			p = (Calendar)initialDay.clone();
			
			p.add(Calendar.DAY_OF_MONTH, x);
			
			dCalend.add(p);
		}
		
		return dCalend;
	}
	
}
