/*
 * Binder IPC interface for controlling downloads across processes. Callers get an instance from
 * Stub.asInterface. In the same process this returns the local Stub subclass directly. Otherwise
 * it returns a Proxy that writes the interface token and arguments into a Parcel and sends it
 * under a transaction code. On the service side, Stub.onTransact reads the arguments back in the
 * same order and calls the abstract methods that a subclass implements. Default is a do-nothing
 * implementation with no binder.
 */
package com.talbeza.android.sh_hanadan;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMGDownloadManager extends IInterface {
    /**
     * Each method maps to one transaction code: startDownload 1, removeDownload 2, pauseDownload
     * 3, updateProgress 4. The parameter order is the order used on the wire.
     */
    public void pauseDownload(String productId, int ticketId, String token) throws RemoteException;

    public void removeDownload(String productId, int ticketId) throws RemoteException;

    public void startDownload(String productId, int ticketId, String url) throws RemoteException;

    public void updateProgress(String productId, int ticketId, int status, String message) throws RemoteException;

    /**
     * Service-side base class. A subclass supplies the four operations, and this class dispatches
     * incoming transactions to them.
     */
    abstract class Stub extends Binder implements IMGDownloadManager {
        public static final int defaultValue = 0;

        public static class Proxy implements IMGDownloadManager {
            public IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void startDownload(String productId, int ticketId, String url) throws RemoteException {
                // Both parcels come from the shared pool. The finally block recycles them even
                // when transact or readException throws.
                Parcel dataParcel = Parcel.obtain();
                Parcel dataRet = Parcel.obtain();
                try {
                    // The token goes first so the receiver's enforceInterface can reject parcels
                    // meant for another interface.
                    dataParcel.writeInterfaceToken("com.talbeza.android.sh_hanadan.IMGDownloadManager");
                    dataParcel.writeString(productId);
                    dataParcel.writeInt(ticketId);
                    dataParcel.writeString(url);
                    // Flags 0 makes this a blocking call that waits for the reply parcel.
                    if (!this.remote.transact(1, dataParcel, dataRet, 0)) {
                        int unused = Stub.defaultValue;
                    }
                    // Rethrows any exception the service wrote into the reply. After
                    // writeNoException there is nothing to throw.
                    dataRet.readException();
                } finally {
                    dataRet.recycle();
                    dataParcel.recycle();
                }
            }

            @Override
            public void removeDownload(String productId, int ticketId) throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel dataRet = Parcel.obtain();
                try {
                    dataParcel.writeInterfaceToken("com.talbeza.android.sh_hanadan.IMGDownloadManager");
                    dataParcel.writeString(productId);
                    dataParcel.writeInt(ticketId);
                    // Code 2 carries only the product id and ticket id, matching the two reads in
                    // case 2.
                    if (!this.remote.transact(2, dataParcel, dataRet, 0)) {
                        int unused = Stub.defaultValue;
                    }
                    dataRet.readException();
                } finally {
                    dataRet.recycle();
                    dataParcel.recycle();
                }
            }

            @Override
            public void pauseDownload(String productId, int ticketId, String token) throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel dataRet = Parcel.obtain();
                try {
                    dataParcel.writeInterfaceToken("com.talbeza.android.sh_hanadan.IMGDownloadManager");
                    dataParcel.writeString(productId);
                    dataParcel.writeInt(ticketId);
                    dataParcel.writeString(token);
                    // Code 3 uses the same string, int, string layout as code 1, only with a token
                    // in place of the URL.
                    if (!this.remote.transact(3, dataParcel, dataRet, 0)) {
                        int unused = Stub.defaultValue;
                    }
                    dataRet.readException();
                } finally {
                    dataRet.recycle();
                    dataParcel.recycle();
                }
            }

            @Override
            public void updateProgress(String productId, int ticketId, int status, String message) throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                Parcel dataRet = Parcel.obtain();
                try {
                    dataParcel.writeInterfaceToken("com.talbeza.android.sh_hanadan.IMGDownloadManager");
                    dataParcel.writeString(productId);
                    dataParcel.writeInt(ticketId);
                    dataParcel.writeInt(status);
                    dataParcel.writeString(message);
                    // The layout is string, int, int, string, and case 4 must read the two ints in
                    // the same order: ticketId first, then status.
                    if (!this.remote.transact(4, dataParcel, dataRet, 0)) {
                        int unused = Stub.defaultValue;
                    }
                    dataRet.readException();
                } finally {
                    dataRet.recycle();
                    dataParcel.recycle();
                }
            }
        }

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface find it, so
            // same-process callers skip marshalling.
            attachInterface(this, "com.talbeza.android.sh_hanadan.IMGDownloadManager");
        }

        /**
         * A null binder gives null. A binder living in this process gives the Stub itself, and a
         * remote one gets wrapped in a new Proxy.
         */
        public static IMGDownloadManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface localInterface = obj.queryLocalInterface("com.talbeza.android.sh_hanadan.IMGDownloadManager");
            if (localInterface == null || !(localInterface instanceof IMGDownloadManager)) {
                return new Proxy(obj);
            }
            return (IMGDownloadManager) localInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String _arg0;
            int _arg1;
            switch (code) {
                case 1:
                    data.enforceInterface("com.talbeza.android.sh_hanadan.IMGDownloadManager");
                    // The reads are done into locals first. Java also evaluates call arguments
                    // left to right, so the inline reads in cases 2 and 4 keep the order too.
                    _arg0 = data.readString();
                    _arg1 = data.readInt();
                    this.startDownload(_arg0, _arg1, data.readString());
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.talbeza.android.sh_hanadan.IMGDownloadManager");
                    this.removeDownload(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.talbeza.android.sh_hanadan.IMGDownloadManager");
                    _arg0 = data.readString();
                    _arg1 = data.readInt();
                    this.pauseDownload(_arg0, _arg1, data.readString());
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.talbeza.android.sh_hanadan.IMGDownloadManager");
                    _arg0 = data.readString();
                    this.updateProgress(_arg0, data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                // This code answers with the descriptor string alone, without a token check or an
                // exception marker.
                case 1598968902:
                    reply.writeString("com.talbeza.android.sh_hanadan.IMGDownloadManager");
                    return true;
                default:
                    // Unknown codes fall back to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Every operation does nothing, and asBinder returns null because no binder backs this object.
     */
    class Default implements IMGDownloadManager {
        @Override
        public void startDownload(String productId, int ticketId, String url) {
        }

        @Override
        public void removeDownload(String productId, int ticketId) {
        }

        @Override
        public void pauseDownload(String productId, int ticketId, String token) {
        }

        @Override
        public void updateProgress(String productId, int ticketId, int status, String message) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
