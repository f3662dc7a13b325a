/*
 * Wraps a Binder object and makes synchronous calls through it: the request parcel is always
 * recycled, and the reply comes back as a parcel or as the exception written by the remote side.
 */
package app.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class ServiceProxy implements RemoteInterface, IInterface {
    public final IBinder remote;

    public ServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    /**
     * The caller owns the returned reply and must recycle it; flag 0 makes the call wait for that
     * reply.
     */
    public final Parcel transact(Parcel send, int code) throws RemoteException {
        Parcel receive = Parcel.obtain();
        try {
            this.remote.transact(code, send, receive, 0);
            receive.readException();
            return receive;
        } catch (RuntimeException e) {
            receive.recycle();
            throw e;
        } finally {
            send.recycle();
        }
    }
}
