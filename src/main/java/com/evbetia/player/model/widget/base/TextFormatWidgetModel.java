package com.evbetia.player.model.widget.base;

/**
 * Base of the widgets that show formatted text.
 */
public abstract class TextFormatWidgetModel<Model extends TextFormatWidgetModel<? extends Model>> extends WidgetModel<Model> {
}
