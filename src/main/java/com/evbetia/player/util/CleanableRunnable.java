package com.evbetia.player.util;

/**
 * Task whose clean() runs after the task has been dispatched.
 */
public interface CleanableRunnable extends Runnable, Cleanable {
}
