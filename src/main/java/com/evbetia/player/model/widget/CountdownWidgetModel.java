package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;

/**
 * Countdown (or count up) to an event date. The inherited text is the pattern of d, h, m and s
 * runs, e.g. "dd hh:mm:ss", and timeZoneData is the zone the event date is given in.
 */
public class CountdownWidgetModel extends ClockWidgetModel {
    /** event time in ms */
    @Expose
    public long eventDate;
    /** "countdown" or "countup" */
    @Expose
    public String type;
    /** replaces the spaces of the pattern, a space when null */
    @Expose
    public String separatorChar;
    @Expose
    public String daysLabel;
    @Expose
    public String hoursLabel;
    @Expose
    public String minutesLabel;
    @Expose
    public String secondsLabel;
}
