package com.evbetia.player.model.widget;

import com.evbetia.player.model.widget.base.MediaWidgetModel;

/**
 * Photo widget: shows one image media file.
 */
public class PhotoWidgetModel extends MediaWidgetModel<PhotoWidgetModel> {
}
