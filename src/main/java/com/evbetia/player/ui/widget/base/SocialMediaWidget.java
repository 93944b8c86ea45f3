package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.widget.base.SocialMediaWidgetModel;

/**
 * Shows one social media entry: the template children of the model, filled with the entry's text,
 * date and pictures.
 */
public class SocialMediaWidget extends ContainerWidget<SocialMediaWidgetModel> {
}
