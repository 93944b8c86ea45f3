package com.evbetia.player.model.script;

/**
 * Thrown by the skipCreativeIfNot formatter to stop a template evaluation and mark the creative
 * to be skipped.
 */
public class SkipCreativeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SkipCreativeException() {
		super("creative skipped by template condition");
	}
}
