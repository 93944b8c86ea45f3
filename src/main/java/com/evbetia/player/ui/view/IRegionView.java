/*
 * Region view whose background can be set from an image file, a colour, a rounded colour, fill and
 * stroke data, or an opaque object that getBackground returns.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;

import java.io.File;

public interface IRegionView extends IView {
    void setBackgroundImage(File image);
    void setBackgroundColor(int color);
    void setRoundedBackgroundColor(int color, int cornerRadius);
    void setBackground(IFillData fillData, IStrokeData strokeData);
    void setBackground(Object background);
    Object getBackground();
}
