/*
 * Countdown or count-up text widget. It takes the whole seconds between now (shifted into the
 * model's time zone) and the model's event date, splits them into days, hours, minutes and
 * seconds, and substitutes these into the model's text template. A run of d, h, m or s letters
 * selects a value followed by that unit's label; other characters are copied through.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.CountdownWidgetModel;
import com.evbetia.player.util.TimeProvider;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public class CountdownWidget extends ClockWidget {


    public static final long SECONDS_IN_DAY = 86400;
    public static final long HOURS_IN_DAY = 24;
    public static final long SECONDS_IN_HOUR = 3600;
    public static final long MINUTES_IN_HOUR = 60;
    public static final long SECONDS_IN_MINUTE = 60;

    @Override
    protected String getTimeText() {
        return formatTime();
    }

    private CountdownWidgetModel getCountdownModel() {
        return (CountdownWidgetModel) getModel();
    }

    protected String formatTime() {
        final CountdownWidgetModel model = getCountdownModel();

		String result = "";
        // A null separator defaults to a space, which then replaces every space in the template.
        String separatorChar = model.separatorChar == null ? " " : model.separatorChar; 
        Map<String, String> map = new HashMap<String, String>();

        Long timerSeconds;

        String timerDays;
		String timerMinutes;
        String timerSeconds_format;
        
        String formatOriginal = model.getText();

		// Lowercasing makes D and d equivalent, and trimming drops outer spaces before the
		// remaining spaces are replaced by the separator.
		formatOriginal = formatOriginal.trim().toLowerCase()
				.replace(" ", separatorChar);
        
        

        Long timeLeft = getSeconds();



        // Worked example: 93784 seconds gives 1 day, leaving 7384; then 2 hours, leaving 184; then
        // 3 minutes and 4 seconds. That yields dd=01, hh=02, hhh=26, mm=03 and ss=04.
        Long days = timeLeft / SECONDS_IN_DAY;
        timeLeft -= days * SECONDS_IN_DAY;
        timerDays = days < 10 ? "0" + days : days.toString();

        map.put("d", days.toString());
        map.put("dd", timerDays);

        // hours within the day, and total hours including days
        Long hours = timeLeft / SECONDS_IN_HOUR;
        Long totalHours = hours + (days * HOURS_IN_DAY);
        timeLeft -= hours * SECONDS_IN_HOUR;

        map.put("h", hours.toString());
        map.put("hh", hours < 10 ? "0" + hours : hours.toString());
        map.put("hhh", totalHours.toString());

        Long minutes = timeLeft / SECONDS_IN_MINUTE;
        timeLeft -= minutes * SECONDS_IN_MINUTE;
        timerMinutes = minutes < 10 ? "0" + minutes : minutes.toString();

        map.put("m", minutes.toString());
        map.put("mm", timerMinutes);

        timerSeconds = timeLeft;
        timerSeconds_format = timerSeconds < 10 ? "0" + timerSeconds : timerSeconds.toString();

        map.put("s", timerSeconds.toString());
        map.put("ss", timerSeconds_format);

        String[] formatArray = new String[formatOriginal.length()];

        for (int i = 0; i < formatOriginal.length(); i++) {
            formatArray[i] = Character.toString(formatOriginal.charAt(i));
        }

        for (int i = 0; i < formatArray.length; ) {

            switch (formatArray[i]) {
            case "d":
			case "h":
			case "m":
			case "s":

                // A run that has no key, such as ddd or mmm, is consumed whole but prints nothing,
                // not even its label.
                String symbol = getFullSymbol(formatArray, i);

                if (map.containsKey(symbol)) {
					result += map.get(symbol);
					// The label is chosen by the run's first letter, so h, hh and hhh all share
					// hoursLabel.
					result += getLabel(formatArray[i]);
                }

                i += symbol.length();
                continue;

            default:
				result += formatArray[i];
                i++;
            }
        }

		return result;
    }

    private String getLabel(String symbol) {
        final CountdownWidgetModel model = getCountdownModel();
        String result;
        switch (symbol) {
        case "d":
            result = model.daysLabel;
            break;
        case "h":
            result = model.hoursLabel;
            break;
        case "m":
            result = model.minutesLabel;
            break;
        case "s":
            result = model.secondsLabel;
            break;
        default:
            result = "";
            break;
        }
        if (result == null) {
            result = "";
        }
		return result;
    }

    /**
     * Collects the letter at startSymbolPos plus every equal letter after it. A null array or an
     * out-of-range index gives an empty string.
     */
    protected String getFullSymbol(String[] formatArray, int startSymbolPos) {
        String fSymbol = "";

        if ((formatArray != null) && (startSymbolPos >= 0)
                && (startSymbolPos < formatArray.length)) {
            fSymbol = formatArray[startSymbolPos];
            int i = startSymbolPos + 1;
            while ((i < formatArray.length)
                    && (fSymbol.charAt(fSymbol.length() - 1) == formatArray[i]
                            .charAt(0))) {
                fSymbol += formatArray[i];
                i++;
            }
        }

        return fSymbol;
    }

    protected long getSeconds() {

        final CountdownWidgetModel model = getCountdownModel();
        long milliseconds = 0;

        final long eventTime = model.eventDate;
        final long time = TimeProvider.currentTimeMillis();

        // The type is matched ignoring case. Any other type leaves milliseconds at 0, so the
        // result is 0.
        if ("countdown"
				.equalsIgnoreCase(model.type)) {
            milliseconds = eventTime
                    - adjustTimeZone(time);
        } else if ("countup"
				.equalsIgnoreCase(model.type)) {
            milliseconds = adjustTimeZone(time)
                    - eventTime;
        }

        long result;

        // A negative difference clamps to 0. This happens when a countdown's event has passed or a
        // countup's event is not yet reached.
        if (milliseconds < 0) {
            result = 0;
        } else {
            result = milliseconds / 1000;
            // A countdown adds one second to the truncated value, so 1500 ms left shows 2, and
            // exactly 0 ms left still shows 1.
            result += "countdown".equalsIgnoreCase(model.type) ? 1 : 0;
        }

        return result;

    }

    private long adjustTimeZone(long epochTime) {

        long result = epochTime;

        CountdownWidgetModel model = getCountdownModel();

		// Without a non-blank zone name, the clock time is used unchanged.
		if (model != null && model.timeZoneData != null
				&& StringUtils.isNotBlank(model.timeZoneData.name)) {
			// TimeZone.getTimeZone falls back to GMT for an unrecognised ID, so a misspelt name
			// gives the selected zone an offset of 0.
			TimeZone tz = TimeZone.getTimeZone(model.timeZoneData.name);
            long currentTimeZoneOffsetMillis = Calendar.getInstance().getTimeZone()
                    .getOffset(epochTime);
            long selectedTimeZoneOffsetMillis = tz.getOffset(epochTime);
            // Moves the local-zone reading into the selected zone. With the device at UTC+1 and
            // the zone at UTC+3, the result is two hours later than epochTime.
            result = epochTime - currentTimeZoneOffsetMillis
                    + selectedTimeZoneOffsetMillis;
        }

        return result;

    }

}
