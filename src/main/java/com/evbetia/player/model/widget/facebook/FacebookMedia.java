package com.evbetia.player.model.widget.facebook;

import com.evbetia.player.model.widget.base.SocialMedia;

/**
 * One Facebook album photo, as parsed by FacebookGraph.parsePhotoMedia.
 */
public class FacebookMedia extends SocialMedia {
}
