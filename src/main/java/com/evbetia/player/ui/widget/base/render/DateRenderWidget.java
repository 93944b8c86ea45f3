package com.evbetia.player.ui.widget.base.render;

/**
 * Shows the date of a social media entry. The model formats the date into its text.
 */
public class DateRenderWidget extends TextRenderWidget {
}
