/*
 * Defines what a social media item exposes (text, images, author, counts, date and media type)
 * plus a shared comparator that orders items by date.
 */
package com.evbetia.player.model.widget.base;

import java.util.Comparator;
import java.util.List;

public interface ISocialData {
    public enum MediaType {
        IMAGE,
        TEXT
    }

    static class MediaByDateComparator implements Comparator<ISocialData> {

        @Override
        public int compare(ISocialData lhs, ISocialData rhs) {
            // Sorts newest first; a null item goes after a non-null one, so (null, item) returns 1
            // and two nulls compare equal.
            return lhs != null && rhs != null ? rhs.getDate().compareTo(lhs.getDate()) : rhs != null ? 1 : lhs != null ? -1 : 0;
        }
    }

    public static final MediaByDateComparator MEDIA_BY_DATE_COMPARATOR = new MediaByDateComparator();

    void assignSocialData(ISocialData mediaItem);

    CharSequence getImageUrl();

    String getId();

    String getText();

    String getTextTitle();

    CharSequence getStaticImageUrl();

    List<CharSequence> getImageSources();

    String getUserName();

    String getUserId();

    CharSequence getUserPicUrl();

    int getLikeCount();

    int getCommentCount();

    Long getDate();

    MediaType getMediaType();
}
