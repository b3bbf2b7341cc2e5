/*
 * Defines a Binder interface with two calls: pushLog sends a string id, and fetchLog returns a
 * string. LogPushStub receives transactions and dispatches them to the subclass by code.
 * asInterface returns either the local stub or a proxy that marshals calls into Parcels. The proxy
 * and the stub must agree on DESCRIPTOR, the codes and the order in which fields are written.
 */
package logpush;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 日志上传服务的跨进程接口。
 */
public interface ILogPushServer extends IInterface{


	/**
	 * 上传日志。
	 */
	void pushLog(String id) throws RemoteException;

	/**
	 * 拉取日志。
	 */
	String fetchLog() throws RemoteException;


	class EmptyLogPushServer implements ILogPushServer {

		@Override
		public void pushLog(String id) throws RemoteException {

		}

		@Override
		public String fetchLog() throws RemoteException {
			return null;
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}

	abstract class LogPushStub extends Binder implements ILogPushServer {

		private static final String DESCRIPTOR = "cn.renrador.logcrawler.ILogPushServer";

		/**
		 * Codes must match on both sides; any other code falls through to Binder's default
		 * handling.
		 */
		static final int TRANSACTION_pushLog = 1;
		static final int TRANSACTION_fetchLog = 2;

		public LogPushStub() {
			this.attachInterface(this,DESCRIPTOR);
		}


		public static ILogPushServer asInterface(IBinder binder){
			if (binder == null){
				return null;
			}

			IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);

			if (iInterface instanceof ILogPushServer){
				return (ILogPushServer) iInterface;
			}

			return new LogPushProxy(binder);
		}

		public static ILogPushServer getDefaultImpl(){
			return LogPushProxy.sDefaultImpl;
		}

		public static boolean setDefaultImpl(ILogPushServer impl){
			// Only the first non-null implementation is stored; any later call returns false.
			if (LogPushProxy.sDefaultImpl == null && impl != null){
				LogPushProxy.sDefaultImpl = impl;
				return true;
			}

			return false;
		}


		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code){
				case IBinder.INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_pushLog: {
					data.enforceInterface(DESCRIPTOR);
					String id = data.readString();
					pushLog(id);
					// pushLog replies with only the exception header, which the proxy reads with
					// readException.
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_fetchLog: {
					data.enforceInterface(DESCRIPTOR);
					String logServer = fetchLog();
					reply.writeNoException();
					// The exception header comes first, then the string; the proxy's fetchLog
					// reads them back in that order.
					reply.writeString(logServer);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}


		private static class LogPushProxy implements ILogPushServer{

			public static ILogPushServer sDefaultImpl;

			private IBinder mRemote;


			LogPushProxy(IBinder remote){
				this.mRemote = remote;
			}



			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void pushLog(String id) throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					parcel.writeInterfaceToken(DESCRIPTOR);
					parcel.writeString(id);

					boolean status = mRemote.transact(LogPushStub.TRANSACTION_pushLog,parcel,reply,0);

					// A false result means the remote side did not handle the code; the call is
					// then passed to the default implementation, if one was set.
					if (!status && LogPushStub.getDefaultImpl() != null){
						LogPushStub.getDefaultImpl().pushLog(id);
						return;
					}
					reply.readException();
				}finally {
					// Runs on every path, so both parcels return to the pool even when an
					// exception is thrown.
					reply.recycle();
					parcel.recycle();
				}
			}

			@Override
			public String fetchLog() throws RemoteException {
				Parcel parcel = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					parcel.writeInterfaceToken(DESCRIPTOR);
					boolean status = mRemote.transact(LogPushStub.TRANSACTION_fetchLog,parcel,reply,0);

					if (!status && LogPushStub.getDefaultImpl() != null){
						return LogPushStub.getDefaultImpl().fetchLog();
					}

					reply.readException();
					return reply.readString();
				}finally {
					reply.recycle();
					parcel.recycle();
				}
			}
		}
	}
}
