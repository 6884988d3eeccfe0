/*
 * Client-side proxy base for a remote Binder interface: it keeps the remote IBinder and a
 * descriptor string, and returns that binder from asBinder. zzc sends a request Parcel the caller
 * has already filled as transaction code i, and rethrows any exception the remote side wrote into
 * the reply. zzc recycles the request parcel itself, so callers must not touch it after the call.
 */
package com.google.android.gms.internal.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class zaa implements IInterface {
    public final int $r8$classId;
    public final IBinder zaa;
    public final String zab;

    public zaa(IBinder iBinder, String str, int i) {
        // Both switch branches store the same binder and string, so $r8$classId only records which
        // branch ran.
        this.$r8$classId = i;
        switch (i) {
            case 0:
                this.zaa = iBinder;
                this.zab = str;
                return;
            default:
                this.zaa = iBinder;
                this.zab = str;
                return;
        }
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        switch (this.$r8$classId) {
            case 0:
                return this.zaa;
            default:
                return this.zaa;
        }
    }

    public void zzc(Parcel parcel, int i) {
        try {
            Parcel parcelObtain = Parcel.obtain();
            try {
                // Flag 0 makes this a blocking two-way call, and readException then rethrows a
                // remote failure as a local exception.
                this.zaa.transact(i, parcel, parcelObtain, 0);
                parcelObtain.readException();
            } finally {
                parcel.recycle();
                parcelObtain.recycle();
            }
        } catch (Throwable th) {
            // This lets a checked exception, such as a RemoteException from transact, escape
            // although zzc declares none.
            throw sneakyThrow(th);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
