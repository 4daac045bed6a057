package com.briviria.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

import org.robolectric.Shadows;

/**
 * Stand-in for Google Play services' advertising id service, which can't be had here. A plain
 * Binder that answers the getId transaction with an id it made itself; register it with
 * Robolectric so that the SDK's bindService reaches it.
 */
public class AdvertisingIdService extends Binder {

    static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public final String id = UUID.randomUUID().toString();

    public static AdvertisingIdService register(Application application) {
        AdvertisingIdService service = new AdvertisingIdService();
        Shadows.shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.google.android.gms", AdvertisingIdService.class.getName()), service);
        return service;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        reply.writeString(id);
        return true;
    }
}
