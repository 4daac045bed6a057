package com.briviria.sdk.android.environment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import com.briviria.sdk.android.logger.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id straight from Google Play services' advertising id service, for host
 * apps that do not ship the Play services client library.
 */
class AdvertisingIdViaService {

    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String PACKAGE = "com.google.android.gms";
    private static final String DESCRIPTOR =
            "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    // transaction code of the service's getId call
    private static final int TRANSACTION_GET_ID = 1;
    private static final long CONNECT_TIMEOUT_SECONDS = 10;


    /**
     * Returns null when the service cannot be bound, gives no binder, does not connect in time or
     * the call fails. onServiceConnected comes on the main thread, so this must run on another
     * one, such as the SDK's worker thread.
     */
    static String getAdvertisingId(Context context) {

        Intent intent = new Intent(ACTION);
        intent.setPackage(PACKAGE);
        Connection connection = new Connection();

        try {

            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    if (connection.connected.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                            && connection.binder != null) {
                        return readId(connection.binder);
                    }
                } finally {
                    context.unbindService(connection);
                }
            }

        } catch (Exception e) {
            Logger.logException(e);
        }

        return null;

    }


    private static String readId(IBinder binder) throws Exception {

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(TRANSACTION_GET_ID, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }

    }


    private static class Connection implements ServiceConnection {

        final CountDownLatch connected = new CountDownLatch(1);
        volatile IBinder binder;

        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = service;
            connected.countDown();
        }

        public void onServiceDisconnected(ComponentName name) {}
    }
}
