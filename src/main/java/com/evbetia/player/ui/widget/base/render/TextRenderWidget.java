package com.evbetia.player.ui.widget.base.render;

import com.evbetia.player.ui.widget.TextWidget;

/**
 * Shows a text taken from the render data of a social media entry, such as the message or the
 * user name.
 */
public class TextRenderWidget extends TextWidget {
}
