package com.evbetia.player.model.widget.yammer;

import com.evbetia.player.model.widget.base.SocialMedia;

/**
 * One Yammer message, as parsed by YammerApi.parseYammerItem.
 */
public class YammerMessage extends SocialMedia {
}
