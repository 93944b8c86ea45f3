/*
 * Holds the data shared by feed entries as private fields with accessors. assignSocialData
 * overwrites every field from another ISocialData. getMediaType derives the entry type from
 * imageUrl alone.
 */
package com.evbetia.player.model.widget.base;

import java.util.Collections;
import java.util.List;

/**
 * Social entry data (photo or message) read from a feed; base of the feed specific entries.
 */
public abstract class SocialMedia implements ISocialData {

    private String id;
    private CharSequence imageUrl;
    private String text;
    /**
     * textTitle and staticImageUrl have no setter here; they are set only by assignSocialData.
     */
    private String textTitle;
    private Long date;
    private String userId;
    private String userName;
    private CharSequence userPicUrl;
    private CharSequence staticImageUrl;
    private int likeCount;
    private int commentCount;
    /**
     * Starts empty so an entry never assigned returns a list; assignSocialData or setImageSources
     * can still put null here.
     */
    private List<CharSequence> imageSources = Collections.emptyList();

    /**
     * Takes over all the data of the given entry (a newer read of the same entry).
     */
    @Override
    public void assignSocialData(ISocialData mediaItem) {
        // Plain assignments: the image source list and CharSequence values become shared with the
        // given entry, not copied.
        id = mediaItem.getId();
        imageUrl = mediaItem.getImageUrl();
        text = mediaItem.getText();
        textTitle = mediaItem.getTextTitle();
        // The copied date can be null, while setDate takes a primitive long and can't clear it.
        date = mediaItem.getDate();
        userId = mediaItem.getUserId();
        userName = mediaItem.getUserName();
        userPicUrl = mediaItem.getUserPicUrl();
        staticImageUrl = mediaItem.getStaticImageUrl();
        likeCount = mediaItem.getLikeCount();
        commentCount = mediaItem.getCommentCount();
        imageSources = mediaItem.getImageSources();
    }

    /**
     * An entry with an image is an image entry, any other a text entry.
     */
    @Override
    public MediaType getMediaType() {
        // Only a null imageUrl gives TEXT; an empty url still counts as IMAGE.
        return imageUrl != null ? MediaType.IMAGE : MediaType.TEXT;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public CharSequence getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(CharSequence imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String getTextTitle() {
        return textTitle;
    }

    @Override
    public Long getDate() {
        return date;
    }

    /**
     * @param date publish time in ms
     */
    public void setDate(long date) {
        this.date = date;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public CharSequence getUserPicUrl() {
        return userPicUrl;
    }

    public void setUserPicUrl(CharSequence userPicUrl) {
        this.userPicUrl = userPicUrl;
    }

    @Override
    public CharSequence getStaticImageUrl() {
        return staticImageUrl;
    }

    @Override
    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    @Override
    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    @Override
    public List<CharSequence> getImageSources() {
        return imageSources;
    }

    public void setImageSources(List<CharSequence> imageSources) {
        this.imageSources = imageSources;
    }
}
