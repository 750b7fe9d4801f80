package com.google.android.gms.ads.identifier.internal;

import android.os.Binder;
import android.os.Parcel;

/**
 * Stand-in for Google Play services' advertising-id service binder (stubs/, not Play services): a
 * run binds it for the ad-id intent. It answers the IAdvertisingIdService calls by transaction code:
 * 1 the advertising id, 2 whether ad tracking is limited.
 */
public class AdvertisingIdServiceStandIn extends Binder {
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private final String id;
    private final boolean limitAdTracking;

    public AdvertisingIdServiceStandIn(String id, boolean limitAdTracking) {
        this.id = id;
        this.limitAdTracking = limitAdTracking;
    }

    /**
     * Only codes 1 and 2 are answered here, whereas an AIDL-generated stub also answers
     * INTERFACE_TRANSACTION with its descriptor.
     */
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        if (code == 1) {
            reply.writeString(id);
        } else if (code == 2) {
            reply.writeInt(limitAdTracking ? 1 : 0);
        } else {
            return false;
        }
        return true;
    }
}
