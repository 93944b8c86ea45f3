package com.evbetia.player.model.base;

/**
 * Model element backed by a creative/media key on the server.
 */
public interface IMediaElement {

   String getKey();
}
