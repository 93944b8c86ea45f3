/*
 * Behaves as a widget collection whose iterator is created as a ListAuditableWidgetModelIterator
 * instead of the plain list iterator.
 */
package com.evbetia.player.model.widget.base;

/**
 * Collection of other web media items
 */
public class WebWidgetCollection extends WidgetCollection {

    public WebWidgetCollection(String labelPrefix, String cachePrefix, int loadOrder, int defaultDuration) {
        super(labelPrefix, cachePrefix, loadOrder, defaultDuration);
    }

    @Override
    protected void initIterator(int defaultDuration) {
        iterator = new ListAuditableWidgetModelIterator(defaultDuration);
    }
}
