package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.widget.base.GroupWidgetModel;

/**
 * Shows a fixed group of child widgets, each at its own place in the group.
 */
public class GroupWidget extends ContainerWidget<GroupWidgetModel> {
}
