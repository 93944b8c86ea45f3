/*
 * Runs the local management console on a given port. The constructor builds a SignageHTTPD bound
 * to the context's player API client and gives it a small thread pool for client connections.
 * start opens the socket. terminate stops both the server and the pool and drops the references,
 * and isAlive reports false once either is gone or the pool is shut down.
 */
package com.evbetia.player.app.console.http;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.log.LoggerTagMessageDecorator;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * simple HTTP server for local network manage console. 
 * 
 *
 */
public class HttpConsoleServer {
	
	IAppContext appContext;
	
	ILogger logger;
	
	int port;
	
	ThreadPoolAsyncRunner asyncRunner;
	
	NanoHTTPD server;
	
	String userName;
	
	String password;
	
	public HttpConsoleServer(IAppContext appContext, int port, String userName, String password) {
		this.port = port;
		this.appContext = appContext;
		this.userName = userName;
		this.password = password;
		// Messages are tagged "http-console" before reaching the application logger.
		this.logger = new LoggerTagMessageDecorator("http-console", appContext.getLogger());
		// create API factory for HTTP server 
		IPlayerApiServiceClient apiClient = appContext.getPlayerApi();
		// create HTTP server 
		server = new SignageHTTPD(apiClient, port, userName, password);
		asyncRunner = new ThreadPoolAsyncRunner();
		server.setAsyncRunner(asyncRunner);
	}
	
	public int getPort() {
		return port;
	}

	public void start() throws IOException {
		server.start();
	}
	
	/**
	 * The null checks cover the state after terminate; synchronized keeps this from seeing a
	 * half-finished terminate.
	 */
	synchronized public boolean isAlive() { 
		return server != null && server.isAlive() && asyncRunner != null && asyncRunner.isAlive();
	}

	synchronized public void terminate() { 
		// The server stops before the pool, then shutdownNow interrupts any handlers still
		// running.
		server.stop();
		asyncRunner.stop();
		server = null;
		asyncRunner = null;
	}
	
	static class ThreadPoolAsyncRunner implements NanoHTTPD.AsyncRunner {
		
		/**
		 * With zero core threads, ThreadPoolExecutor queues tasks and keeps one worker running. Up
		 * to three more start only when the 100-slot queue is full, and after that execute throws
		 * RejectedExecutionException. The threads are daemons, so they do not keep the JVM
		 * running, and idle threads end after 10 seconds.
		 */
		ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 4, 10 * 1000, TimeUnit.MILLISECONDS,
			new LinkedBlockingDeque<Runnable>(100),
			 new ThreadFactoryBuilder()
			 	 .setPriority(4)
			 	 .setNameFormat("manage-console-httpd-%d")
			 	 .setDaemon(true)
			 	 .build());
		
		/**
		 * Tracks live handlers so closeAll can reach them; closed removes each one as it finishes.
		 */
		List<NanoHTTPD.ClientHandler> running = Collections.synchronizedList(new ArrayList<NanoHTTPD.ClientHandler>());

		public ThreadPoolAsyncRunner() {
		}

		@Override
		public void exec(NanoHTTPD.ClientHandler code) {
			running.add(code);
			executor.execute(code);
		}

		@Override
		public void closed(NanoHTTPD.ClientHandler clientHandler) {
			running.remove(clientHandler);
		}

		@Override
		public void closeAll() {
			// Loops over a copy because handler threads may call closed and remove entries during
			// the loop.
			for (NanoHTTPD.ClientHandler clientHandler : new ArrayList<NanoHTTPD.ClientHandler>(running)) {
				clientHandler.close();
			}
		}
		
		public void stop() {
			executor.shutdownNow();
		}
		
		public boolean isAlive() {
			return !executor.isShutdown();
		}

	}
	

}
