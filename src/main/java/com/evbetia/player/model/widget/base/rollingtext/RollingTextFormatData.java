package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;

/**
 * Format of rolling text: the list format plus the rolling speed.
 */
public class RollingTextFormatData extends TextListFormatData {
    @Expose
    public float speed;
}
