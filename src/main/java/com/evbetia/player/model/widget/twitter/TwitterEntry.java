package com.evbetia.player.model.widget.twitter;

import com.evbetia.player.model.widget.base.SocialMedia;

/**
 * One tweet, as parsed by TwitterApi.parseTwitterItem.
 */
public class TwitterEntry extends SocialMedia {
}
