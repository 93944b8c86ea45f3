package com.evbetia.player.model.widget.instagram;

import com.evbetia.player.model.widget.base.SocialMedia;

/**
 * One Instagram photo, as parsed by InstagramApi.parsePhotoEntry.
 */
public class InstagramMedia extends SocialMedia {
}
