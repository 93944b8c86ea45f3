package com.evbetia.player.model.widget.base;

/**
 * Layout of the user picture and user label over a social photo. Offsets and the picture size
 * are percents of the root size.
 */
public interface ISocialLayout {

    String getUserLabelText();

    TextFormatData getUserLabelFormat();

    Float getUserPicSize();

    Float getUserOffsetX();

    Float getUserOffsetY();

    Boolean getShowUserPic();

    Boolean getShowUserLabel();

    String getLayoutId();

    /**
     * @return true when the offset X is measured from the left edge, false from the right edge
     */
    boolean isUserPicLeft();

    /**
     * @return true when the offset Y is measured from the top edge, false from the bottom edge
     */
    boolean isUserPicTop();
}
