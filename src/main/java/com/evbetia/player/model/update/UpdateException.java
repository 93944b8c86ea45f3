package com.evbetia.player.model.update;

/**
 * Thrown when loaded data can't be applied to a model
 */
public class UpdateException extends Exception {

    private static final long serialVersionUID = 1L;

    public UpdateException(String message) {
        super(message);
    }
}
