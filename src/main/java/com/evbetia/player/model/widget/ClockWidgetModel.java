/*
 * Clock widget model whose text setting selects a date printer, and which supplies the time to
 * display. init runs once: it sets the still-clock flag from clockMode and builds the printer from
 * the text and the optional time zone. The static getDateTimeFormat turns a one-character preset,
 * a "Time ago" prefix or any other pattern string into a printer. TimeAgoFormat renders relative
 * labels through StringDateUtil against TimeProvider's clock.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.TimeZoneData;
import com.evbetia.player.util.StringDateUtil;
import com.evbetia.player.util.TimeProvider;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DatePrinter;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class ClockWidgetModel extends TextWidgetModel {
  public static final char TIME_SHORT_DEFAULT_FORMAT = '0';
  public static final char TIME_MEDIUM_DEFAULT_FORMAT = '1';
  public static final char TIME_LONG_DEFAULT_FORMAT = '2';
  public static final String CLOCK_MODE_STILL = "still";
  public static final String TIME_AGO_FORMAT = "Time ago";
  /**
   * One shared, stateless instance serves every time-ago clock, and it ignores time zone and
   * locale.
   */
  private static DatePrinter timeAgoFormat = new TimeAgoFormat();

  DatePrinter format;
  @Expose
  public int offset;
  @Expose
  public Long constantDate = null;
  @Expose
  public String locale = null;
  @Expose
  public String clockMode = null;
  @Expose
  public TimeZoneData timeZoneData = null;
  boolean isStillClock = false;

  public void init(int order) {
    if(!isInitialized()) {
      super.init(order);
      isStillClock = CLOCK_MODE_STILL.equals(clockMode);
      format = getDateTimeFormat(text, timeZoneData);
    }
  }

  public DatePrinter getDateTimeFormat() {
    return format;
  }

  public Date getTime() {
    // Offset counts whole days, so -1 gives this moment yesterday and 0 gives now; this reads the
    // system clock, unlike TimeAgoFormat.
    return DateUtils.addDays(new Date(), offset);
  }

  public static DatePrinter getDateTimeFormat(String format) {
    return getDateTimeFormat(format, null);
  }

  public static DatePrinter getDateTimeFormat(String format, TimeZoneData timeZoneData) {
    TimeZone tz = getTimeZone(timeZoneData);
    if(format == null) {
      format = TIME_SHORT_DEFAULT_FORMAT + "";
    }

    if(format != null) {
      // A single character other than '0', '1' or '2' matches no case and falls through to be used
      // as a one-letter pattern, so "y" prints the year.
      if(format.length() == 1) {
        char c = format.charAt(0);
        switch (c) {
          case TIME_SHORT_DEFAULT_FORMAT:
            return FastDateFormat.getDateTimeInstance(FastDateFormat.SHORT, FastDateFormat.SHORT, tz);
          case TIME_MEDIUM_DEFAULT_FORMAT:
            return FastDateFormat.getDateTimeInstance(FastDateFormat.FULL, FastDateFormat.MEDIUM, tz);

          case TIME_LONG_DEFAULT_FORMAT:
            return FastDateFormat.getDateTimeInstance(FastDateFormat.FULL, FastDateFormat.FULL, tz);
        }
      } else if(format.startsWith(TIME_AGO_FORMAT)){
        return timeAgoFormat;
      }
    }

    // Other strings are FastDateFormat patterns in the chosen zone and the JVM default locale, so
    // "HH:mm" prints 14:05.
    return FastDateFormat.getInstance(format, tz, Locale.getDefault());
  }

  private static TimeZone getTimeZone(TimeZoneData timeZoneData) {
    // A zone name that TimeZone.getTimeZone does not know yields GMT rather than an error.
    return timeZoneData != null && timeZoneData.name != null
        ? TimeZone.getTimeZone(timeZoneData.name)
        : TimeZone.getDefault();
  }

  public boolean isStillClock() {
    return isStillClock;
  }

  public static class TimeAgoFormat implements DatePrinter {
    public TimeAgoFormat() {

    }

    @Override
    public String format(long millis) {
      // The label is measured against TimeProvider.currentTimeMillis(), so a substituted clock
      // shifts it too.
      return StringDateUtil.getTimeAgoLabel(millis, TimeProvider.currentTimeMillis(), null);
    }

    @Override
    public String format(Date date) {
      return format(date.getTime());
    }

    @Override
    public String format(Calendar calendar) {
      return format(calendar.getTimeInMillis());
    }

    @Override
    public StringBuffer format(long millis, StringBuffer buf) {
      buf.append(format(millis));
      return buf;
    }

    @Override
    public StringBuffer format(Date date, StringBuffer buf) {
      buf.append(format(date));
      return buf;
    }

    @Override
    public StringBuffer format(Calendar calendar, StringBuffer buf) {
      buf.append(format(calendar));
      return buf;
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
      return toAppendTo;
    }

    @Override
    public String getPattern() {
      return null;
    }

    @Override
    public TimeZone getTimeZone() {
      return null;
    }

    @Override
    public Locale getLocale() {
      return null;
    }
  }
}
