/*
 * Service-side Binder base: the constructor attaches this object under descriptor str, so a local
 * lookup of that interface returns it directly. onTransact picks one of three handlers by
 * $r8$classId. Codes up to 16777215 must carry the interface token that enforceInterface checks.
 * Higher codes go first to Binder's own handling, which covers system requests such as descriptor
 * queries.
 */
package com.google.android.gms.internal.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class zab extends Binder implements IInterface {
    public final int $r8$classId;

    public zab(int i, String str) {
        super();
        this.$r8$classId = i;
        attachInterface(this, str);
    }

    @Override // android.os.Binder, android.os.IInterface
    public final IBinder asBinder() {
        switch (this.$r8$classId) {
            case 0:
                return this;
            case 1:
                return this;
            default:
                return this;
        }
    }

    @Override // android.os.Binder
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        switch (this.$r8$classId) {
            case 0:
                // A request whose token does not match makes enforceInterface throw before any
                // handler runs.
                if (i <= 16777215) {
                    parcel.enforceInterface(getInterfaceDescriptor());
                } else if (super.onTransact(i, parcel, parcel2, i2)) {
                    return true;
                }
                return zaa(i, parcel, parcel2);
            case 1:
                if (i <= 16777215) {
                    parcel.enforceInterface(getInterfaceDescriptor());
                } else if (super.onTransact(i, parcel, parcel2, i2)) {
                    return true;
                }
                return zza(i, parcel, parcel2);
            default:
                if (i <= 16777215) {
                    parcel.enforceInterface(getInterfaceDescriptor());
                } else if (super.onTransact(i, parcel, parcel2, i2)) {
                    return true;
                }
                // This overload takes the parcel first and the code second, the reverse of the
                // other two handlers.
                return zza(parcel, i);
        }
    }

    public abstract boolean zaa(int i, Parcel parcel, Parcel parcel2);

    /**
     * For both ids the base returns false, reporting the call as unhandled unless a subclass
     * overrides this method.
     */
    public boolean zza(int i, Parcel parcel, Parcel parcel2) {
        switch (this.$r8$classId) {
            case 0:
            default:
                return false;
        }
    }

    public abstract boolean zza(Parcel parcel, int i);
}
