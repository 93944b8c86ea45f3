package com.evbetia.player.ui.widget;

/**
 * Shows the queue number now being served. The model polls the queue server and sends each new
 * number as a content update, which only swaps the text.
 */
public class QueueWidget extends TextWidget {
}
