package com.evbetia.player.model;

import com.google.gson.annotations.Expose;

/**
 * Audit decision for one social media item, received with the screen playlist.
 */
public class SocialAuditItemModel {
    /** id of the social media item */
    @Expose
    public String itemId;
    /** "approved" or "disapproved" */
    @Expose
    public String auditStatus;
}
