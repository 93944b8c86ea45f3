package com.evbetia.player.model.widget.base;

/**
 * Iterates the items of a slideshow-like widget.
 */
public interface IWidgetModelIterator {

    WidgetModel<?> next();

    WidgetModel<?> previous();

    boolean hasNext();

    boolean isLastItem();

    /**
     * Moves before the first item.
     */
    void resetIndex();

    /**
     * Positions the iterator so that next() returns the item at the index.
     */
    boolean seekToIndex(int index);

    /**
     * Positions the iterator on the item that plays at time in a round restarting daily at
     * roundStartDaily.
     *
     * @return the finish time of that item, null if there is nothing to sync
     */
    Long seekToSync(long roundStartDaily, long time, boolean isTrace);

    /**
     * @return duration of the current item in ms
     */
    int currentDuration();

    int getCurrentIndex();

    void setUseTimelineDurations(boolean useTimelineDurations);
}
