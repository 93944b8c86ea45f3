package com.evbetia.player.model.widget.base;

/**
 * Group of widgets shown together.
 */
public class GroupWidgetModel extends GroupWidgetModelBase<GroupWidgetModel> {
}
