package com.evbetia.player.platform.impl.ui.widget;

import com.evbetia.player.model.widget.base.SocialImage;
import com.evbetia.player.ui.widget.base.ContainerWidget;

/**
 * One social media photo with its user picture and label, as laid out by the SocialImage model.
 * The children are clipped to the item, so a user picture or label placed past its edge does not
 * spill over the neighbouring items.
 */
public class SocialImageWidget extends ContainerWidget<SocialImage> {

    @Override
    protected boolean isClipChildren() {
        return true;
    }
}
