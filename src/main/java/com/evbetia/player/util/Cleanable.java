package com.evbetia.player.util;

/**
 * Object with a final step that runs once it has been handled.
 */
public interface Cleanable {
    void clean();
}
