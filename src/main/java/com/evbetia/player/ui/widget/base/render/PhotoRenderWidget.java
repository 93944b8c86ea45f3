package com.evbetia.player.ui.widget.base.render;

import com.evbetia.player.ui.widget.PhotoWidget;

/**
 * Shows a picture taken from the render data of a social media entry, or the default photo when
 * the entry has none. The image is loaded once the render data is initialized.
 */
public class PhotoRenderWidget extends PhotoWidget {
}
