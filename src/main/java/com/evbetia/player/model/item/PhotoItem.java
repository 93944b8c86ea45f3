package com.evbetia.player.model.item;

/**
 * PlaylistItem that represents a simple image file
 */
public class PhotoItem extends MediaItem<PhotoItem> {

    @Override
    public Type getType() {
        return Type.PHOTO;
    }
}
