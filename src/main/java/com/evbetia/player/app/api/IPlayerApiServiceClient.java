package com.evbetia.player.app.api;

import java.util.concurrent.TimeoutException;

/**
 * Client side of the player API service, usable from any process of the app.
 */
public interface IPlayerApiServiceClient {

	/**
	 * Binds to the player API service if not bound yet and waits for the connection.
	 *
	 * @param timeoutMs longest wait for the connection
	 * @throws TimeoutException when the service is not connected within timeoutMs
	 */
	IPlayerApi bindAndWait(long timeoutMs) throws InterruptedException, TimeoutException;
}
