package com.evbetia.player.util;

/**
 * Locale Manager.
 * 
 *
 */
public class LocaleManager {

	/** Time second label. */
	public static final String labelTimeSecond = "{0} second";
	/** Time seconds label. */
	public static final String labelTimeSeconds = "{0} seconds";
	/** Time minute label. */
	public static final String labelTimeMinute = "{0} minute";
	/** Time minutes label. */
	public static final String labelTimeMinutes = "{0} minutes";
	/** Time hour label. */
	public static final String labelTimeHour = "{0} hour";
	/** Time hours label. */
	public static final String labelTimeHours = "{0} hours";
	/** Time day label. */
	public static final String labelTimeDay = "{0} day";
	/** Time days label. */
	public static final String labelTimeDays = "{0} days";
	/** Time week label. */
	public static final String labelTimeWeek = "{0} week";
	/** Time weeks label. */
	public static final String labelTimeWeeks = "{0} weeks";
	/** Time month label. */
	public static final String labelTimeMonth = "{0} month";
	/** Time months label. */
	public static final String labelTimeMonths = "{0} months";
	/** Time year label. */
	public static final String labelTimeYear = "{0} year";
	/** Time years label. */
	public static final String labelTimeYears = "{0} years";
	/** Pattern for time. */
	public static final String labelTimeAgoPattern = "{0} ago";
	/** Time moments to now label. */
	public static final String labelTimeMoments = "moments";
	/** Singleton instance. */
	private static LocaleManager instance = new LocaleManager();
	/**
	 * @return Singleton instance.
	 */
	public static LocaleManager getInstance() {
		// The instance is created when the class loads, so no synchronization is needed here.
		return instance;
	}
	/**
	 * Get locale text.
	 * @param key Key.
	 * @param localeId Locale id.
	 * @param arg Argument- number, string received argument to locale display.
	 * @return Key with "{0}" replaced by the argument, or null when key is null.
	 */
	public String getLocaleText(String key, String localeId, String arg) {
		// localeId is not used here. The key itself is the text, with every "{0}" replaced by arg.
		// A null arg with a non-null key makes String.replace throw NullPointerException.
		String text = key;
		if (text != null) {
			text = text.replace("{0}", arg);
		}
		return text;
	}
	/**
	 * Get time ago label.
	 * @param time Time.
	 * @param localeId Locale id.
	 * @return Time ago label.
	 */
	public String getTimeAgoLabel(String time, String localeId) {
		// For example, time "5 minutes" gives "5 minutes ago".
		return getLocaleText(labelTimeAgoPattern, localeId, time);
	}
	/**
	 * Get moments time to now label.
	 * @param locale Locale.
	 * @return Moments time to now label.
	 */
	public String getTimeMomentsLabel(String locale) {
		// Gives "moments ago".
		return getLocaleText(labelTimeAgoPattern, locale, labelTimeMoments);
	}
	/**
	 * Get time ago seconds label.
	 * @param amount Amount in time unit.
	 * @param locale Locale.
	 * @return Time ago seconds label.
	 */
	public String getTimeSecondLabel(long amount, String locale) {
		// Only exactly 1 takes the singular; 0 and negative amounts use the plural. For example 1
		// gives "1 second" and 0 gives "0 seconds".
		String pattern = amount != 1 ? labelTimeSeconds : labelTimeSecond; 
		return getLocaleText(pattern, locale, Long.toString(amount));
	}
	/**
	 * Get time ago minutes label.
	 * @param amount Amount in time unit.
	 * @param locale Locale.
	 * @return Time ago minutes label.
	 */
	public String getTimeMinuteLabel(long amount, String locale) {
		// Same singular rule: 1 gives "1 minute", 2 gives "2 minutes".
		String pattern = amount != 1 ? labelTimeMinutes : labelTimeMinute; 
		return getLocaleText(pattern, locale, Long.toString(amount));
	}
	/**
	 * Get time ago hours label.
	 * @param amount Amount in time unit.
	 * @param locale Locale.
	 * @return Time ago hours label.
	 */
	public String getTimeHourLabel(long amount, String locale) {
		// Same singular rule: 1 gives "1 hour", 3 gives "3 hours".
		String pattern = amount != 1 ? labelTimeHours : labelTimeHour; 
		return getLocaleText(pattern, locale, Long.toString(amount));
	}
	/**
	 * Get time ago days label.
	 * @param amount Amount in time unit.
	 * @param locale Locale.
	 * @return Time ago days label.
	 */
	public String getTimeDayLabel(long amount, String locale) {
		// Same singular rule: 1 gives "1 day", 0 gives "0 days".
		String pattern = amount != 1 ? labelTimeDays : labelTimeDay; 
		return getLocaleText(pattern, locale, Long.toString(amount));
	}
	/**
	 * Get time ago weeks label.
	 * @param amount Amount in time unit.
	 * @param locale Locale.
	 * @return Time ago weeks label.
	 */
	public String getTimeWeekLabel(long amount, String locale) {
		// Same singular rule: 1 gives "1 week", 2 gives "2 weeks".
		String pattern = amount != 1 ? labelTimeWeeks : labelTimeWeek; 
		return getLocaleText(pattern, locale, Long.toString(amount));
	}
	/**
	 * Get time ago months label.
	 * @param amount Amount in time unit.
	 * @param locale Locale.
	 * @return Time ago months label.
	 */
	public String getTimeMonthLabel(long amount, String locale) {
		// Same singular rule: 1 gives "1 month", 6 gives "6 months".
		String pattern = amount != 1 ? labelTimeMonths : labelTimeMonth; 
		return getLocaleText(pattern ,locale, Long.toString(amount));
	}
	/**
	 * Get time ago years label.
	 * @param amount Amount in time unit.
	 * @param locale Locale.
	 * @return Time ago years label.
	 */
	public String getTimeYearLabel(long amount, String locale) {
		// Same singular rule: 1 gives "1 year", 2 gives "2 years".
		String pattern = amount != 1 ? labelTimeYears : labelTimeYear; 
		return getLocaleText(pattern, locale, Long.toString(amount));
	}
}
