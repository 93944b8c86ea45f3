package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.WebpageWidgetModel;
import com.evbetia.player.ui.widget.base.BrowserWidget;

/**
 * Shows a web page, reloaded at the model's reload interval. Ustream models are shown by this
 * widget too.
 */
public class WebpageWidget extends BrowserWidget<WebpageWidgetModel> {
}
