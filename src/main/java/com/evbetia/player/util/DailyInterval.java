/*
 * Holds a daily time window "hh:mm..hh:mm" and tells whether a given time of day falls inside it.
 * The window is set either from four numbers, which also builds a zero-padded string, or from a
 * string, which is parsed and range-checked. initValue doubles as the "is set" flag: null means no
 * window, and then every time matches. Matching converts times to minutes since midnight, treats
 * the end as exclusive, and handles windows that wrap past midnight.
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class DailyInterval {
	private int startHour = 0;
	private int startMinute = 0;
	private int endHour = 0;
	private int endMinute = 0;
	/**
	 * Null means no interval. When parsed from text it holds the text exactly as given, e.g.
	 * "8:5..17:0", not a padded form.
	 */
	private String initValue = null;

	/**
	 * One or two digits per field; range checks happen in init(String).
	 */
	final Pattern intervalRegex = Pattern.compile("(\\d{1,2}):(\\d{1,2})\\.\\.(\\d{1,2}):(\\d{1,2})");

	public DailyInterval() {
	}

	public DailyInterval(int startHour, int startMinute, int endHour, int endMinute) {
		init(startHour, startMinute, endHour, endMinute);
	}

	public DailyInterval(String value) {
		init(value);
	}

	public DailyInterval init(int startHour, int startMinute, int endHour, int endMinute) {
		this.startHour = startHour;
		this.startMinute = startMinute;
		this.endHour = endHour;
		this.endMinute = endMinute;

		// Zero-padded: (8, 5, 17, 0) gives "08:05..17:00". Equal start and end give null, so the
		// interval counts as unset.
		initValue = buildCanonicalStringValue();

		return this;
	}

	public DailyInterval init(String value) {
		// Null or empty clears the interval, but only resets the fields when one was set.
		if (value == null || value.isEmpty()) {
			if (initValue != null) {
				startHour = 0;
				startMinute = 0;
				endHour = 0;
				endMinute = 0;

				initValue = null;
			}
		} else {
			// Skips re-parsing when the text equals the currently stored value.
			if (!StringUtils.equals(initValue, value) && (StringUtils.isEmpty(initValue) == false || StringUtils.isEmpty(value) == false)) {
				try {
					Matcher m = matchInterval(value);
					if (!m.matches()) {
						throw new Exception("does not match hh:hh..mm:mm");
					}
					startHour = Integer.parseInt(m.group(1));
					startMinute = Integer.parseInt(m.group(2));
					endHour = Integer.parseInt(m.group(3));
					endMinute = Integer.parseInt(m.group(4));
					if (startHour > 23 || startHour < 0 || startMinute > 59 || startMinute < 0) {
						throw new Exception("invalid time");
					}
					if (endHour > 23 || endHour < 0 || endMinute > 59 || endMinute < 0) {
						throw new Exception("invalid time");
					}
					initValue = value;
				} catch (Exception e) {
					AppContext.logger().error(this, "error parsing value " + value);
					// On any parse or range failure the interval is cleared through the null
					// branch.
					init(null);
				}
			}
		}
		return this;
	}

	public Matcher matchInterval(String value) {
		return intervalRegex.matcher(value);
	}

	public String buildCanonicalStringValue() {
		if (startHour == endHour && startMinute == endMinute) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		appendTimeValue(result, startHour);
		result.append(":");
		appendTimeValue(result, startMinute);

		result.append("..");
		appendTimeValue(result, endHour);
		result.append(":");
		appendTimeValue(result, endMinute);
		return result.toString();
	}

	private void appendTimeValue(StringBuilder builder, int value) {
		if (value < 10) {
			builder.append('0');
		}
		builder.append(value);
	}

	@Override
	public String toString() {
		return initValue != null ? initValue : "";
	}

	public int getStartHour() {
		return startHour;
	}

	public int getStartMinute() {
		return startMinute;
	}

	public int getEndHour() {
		return endHour;
	}

	public int getEndMinute() {
		return endMinute;
	}

	public String getStringValue() {
		return initValue;
	}

	public boolean hasValue() {
		return initValue != null;
	}

	public boolean matchesCurrentTime() {
		return matchesTime(Calendar.getInstance());
	}

	public boolean matchesTime(long timeMs) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeMs);
		return matchesTime(calendar);
	}

	public boolean matchesTime(Calendar calendar) {
		// An unset interval matches every time of day.
		if (!hasValue()) {
			return true;
		}

		// Minutes since midnight, local time zone of the Calendar. The end bound is exclusive:
		// 08:00..17:00 matches 16:59 but not 17:00.
		int time = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
		int start = startHour * 60 + startMinute;
		int end = endHour * 60 + endMinute;
		if (start < end) {
			return time >= start && time < end;
		} else {
			// the interval goes through 24 hrs mark, check the opposite interval
			return time < end || time >= start;
		}
	}
}
