/*
 * Defines a Binder interface that sends one byte array per call to another process and gets a
 * boolean back. Stub is the receiving side: onTransact unpacks each transaction and calls the
 * subclass's write. asInterface gives callers the Stub itself when the binder is local, or a proxy
 * that packs the array into a Parcel and transacts it. Both sides must share DESCRIPTOR and the
 * transaction code.
 */
package cn.renrador.pen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 远程透传数据传输
 */
public interface IRemoteRobotInterceptCallback extends IInterface {
    boolean write(byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteRobotInterceptCallback{

        /**
         * Interface token that the proxy writes and onTransact checks; enforceInterface throws
         * when the two processes use different strings.
         */
        private static final String DESCRIPTOR = "cn.renrador.pen.IRemoteRobotInterceptCallback";

        static final int TRANSACTION_write = 0x01;

        public Stub() {
            this.attachInterface(this,DESCRIPTOR);
        }


        public static IRemoteRobotInterceptCallback asInterface(IBinder binder){
            if (binder == null)
                return null;
            // Non-null only for a local object registered under this descriptor; a remote binder
            // yields null and gets a proxy.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IRemoteRobotInterceptCallback){
                return (IRemoteRobotInterceptCallback) iInterface;
            }

            return new InterceptCallbackProxy(binder);
        }

        public static IRemoteRobotInterceptCallback getDefaultImpl(){
            return InterceptCallbackProxy.sDefaultImpl;
        }

        /**
         * Only the first non-null implementation is stored; any later call returns false and
         * leaves it unchanged.
         */
        public static boolean setDefaultImpl(IRemoteRobotInterceptCallback impl){
            if (InterceptCallbackProxy.sDefaultImpl == null && impl != null){
                InterceptCallbackProxy.sDefaultImpl = impl;

                return true;
            }
            return false;
        }



        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code){
                case IBinder.INTERFACE_TRANSACTION:{
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_write:{
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = write(data.createByteArray());
                    reply.writeNoException();
                    // The boolean crosses as an int, 1 or 0, written after the exception header
                    // that the proxy reads first.
                    reply.writeInt(result ? 0x01:0x00);
                    return true;
                }

                default:
                    return super.onTransact(code,data,reply,flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }


        private static class InterceptCallbackProxy implements IRemoteRobotInterceptCallback {

            private IBinder mRemote;

            public static IRemoteRobotInterceptCallback sDefaultImpl;


            InterceptCallbackProxy(IBinder remote){
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean write(byte[] data) throws RemoteException {
                Parcel dataSend = Parcel.obtain();
                Parcel dataResult = Parcel.obtain();

                try {
                    dataSend.writeInterfaceToken(DESCRIPTOR);
                    dataSend.writeByteArray(data);
                    boolean status = mRemote.transact(TRANSACTION_write, dataSend, dataResult, 0);

                    // transact returns false when the remote side did not handle the code; the
                    // call is then answered locally by the default implementation, if one was set.
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().write(data);
                    }

                    dataResult.readException();
                    int result = dataResult.readInt();
                    return result != 0;

                } finally {
                    // Runs on every path, including the early return, so both parcels go back to
                    // the pool.
                    dataResult.recycle();
                    dataSend.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }

    class Default implements IRemoteRobotInterceptCallback{

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public boolean write(byte[] data) throws RemoteException {
            return false;
        }
    }
}
