/*
 * Serves player info to other processes through a hand-built binder protocol. The service hands
 * out a Binder whose onTransact answers one transaction code. Client binds to the service, waits
 * on a latch for the connection, and wraps the received IBinder in an IPlayerApi that sends that
 * code. Both sides must agree on DESCRIPTOR, the code and the PlayerInfoData parcel layout.
 * bindAndWait must succeed before any call is made.
 */
package com.evbetia.player.app.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.evbetia.player.app.api.IPlayerApi;
import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.api.data.PlayerInfoData;
import com.evbetia.player.app.report.PlayerInfoManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Bound service of the player (main) process answering the player API to the other processes,
 * e.g. to the management console.
 */
public class PlayerApiService extends Service {

    /**
     * The client writes this interface token and the service checks it with enforceInterface; a
     * token that doesn't match makes the transaction throw a SecurityException.
     */
    static final String DESCRIPTOR = IPlayerApi.class.getName();
    /**
     * This is the only custom code; every other code falls through to Binder.onTransact, which
     * handles the system's own transactions.
     */
    static final int TRANSACTION_GET_PLAYER_INFO = IBinder.FIRST_CALL_TRANSACTION;

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_GET_PLAYER_INFO) {
                data.enforceInterface(DESCRIPTOR);
                // A new PlayerInfoManager and a fresh snapshot are made on each call, so nothing
                // is cached between calls.
                PlayerInfoData info = new PlayerInfoData(new PlayerInfoManager().getPlayerInfo());
                // The exception header must come before the payload, because the client calls
                // readException and then createFromParcel, in that order.
                reply.writeNoException();
                info.writeToParcel(reply, 0);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static IPlayerApiServiceClient getRuntimeClient(Context context) {
        return new Client(context);
    }

    /**
     * Binds to the service on first use and calls it through the binder.
     */
    static class Client implements IPlayerApiServiceClient, ServiceConnection {
        private final Context context;
        /**
         * Both fields are volatile because the connection callbacks write them on the main thread
         * while another thread reads them in bindAndWait.
         */
        private volatile IBinder remote;
        private volatile CountDownLatch connected;

        Client(Context context) {
            this.context = context;
        }

        @Override
        public synchronized IPlayerApi bindAndWait(long timeoutMs) throws InterruptedException, TimeoutException {
            // Binds only once per Client; later calls reuse the latch, which onServiceDisconnected
            // replaces after a disconnect instead of binding again.
            if (connected == null) {
                connected = new CountDownLatch(1);
                context.bindService(new Intent(context, PlayerApiService.class), this, Context.BIND_AUTO_CREATE);
            }
            // A latch that was already counted down returns at once, so after the first connection
            // calls don't block until the next disconnect.
            if (!connected.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException("player api service not connected within " + timeoutMs + " ms");
            }
            // The binder is captured now; the returned IPlayerApi keeps it, so after a disconnect
            // its transact fails with a RemoteException that surfaces as IllegalStateException.
            final IBinder binder = remote;
            return new IPlayerApi() {
                @Override
                public PlayerInfoData getPlayerInfo() {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        // Flags 0 make a synchronous call that blocks until the reply parcel is
                        // filled.
                        binder.transact(TRANSACTION_GET_PLAYER_INFO, data, reply, 0);
                        reply.readException();
                        return PlayerInfoData.CREATOR.createFromParcel(reply);
                    } catch (RemoteException e) {
                        throw new IllegalStateException("player api call failed", e);
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }
            };
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            remote = service;
            connected.countDown();
        }

        /**
         * The binding stays: the system connects again once the service is back.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            remote = null;
            // A fresh, closed latch makes the next bindAndWait wait until the system reconnects
            // and onServiceConnected counts it down.
            connected = new CountDownLatch(1);
        }
    }
}
