package com.evbetia.player.model.update.validators;

import java.io.IOException;

/**
 * Response rejected by a validator; it may ask for the download to be retried.
 */
public class InvalidResponseException extends IOException {

	private static final long serialVersionUID = 1L;

	private final boolean retry;

	public InvalidResponseException(String message) {
		super(message);
		this.retry = false;
	}

	public InvalidResponseException(String message, Throwable cause) {
		super(message, cause);
		this.retry = false;
	}

	public InvalidResponseException(String message, boolean retry) {
		super(message);
		this.retry = retry;
	}

	public boolean shouldRetry() {
		return retry;
	}
}
