/*
 * Declares the push service's binder interface and carries it across processes by hand. Stub runs
 * on the service side and turns each transaction code into a call on its own methods. Proxy runs
 * on the client side and writes the same codes and arguments into parcels. The codes, the
 * descriptor token and the argument order must stay identical on both sides, since neither side
 * checks more than the token.
 */
package com.syvafen.wx.family.mina.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 推送服务的绑定接口（AIDL 生成代码的手写等价物）。推送 Service 在 onBind 返回 Stub 的实现。
 */
public interface IRemoteService extends IInterface {

	void connect() throws RemoteException;

	void disconnect() throws RemoteException;

	void reconnect() throws RemoteException;

	boolean isConnected() throws RemoteException;

	void setNeedConnect(boolean need) throws RemoteException;

	void sendOfflineMessage() throws RemoteException;

	/** 发送一条 JSON 消息 */
	void sendMessage(String json) throws RemoteException;

	abstract class Stub extends Binder implements IRemoteService {
		private static final String DESCRIPTOR = "com.syvafen.wx.family.mina.service.IRemoteService";
		/**
		 * Codes run consecutively from FIRST_CALL_TRANSACTION, and onTransact's range check relies
		 * on sendMessage being the highest.
		 */
		static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_reconnect = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_isConnected = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_setNeedConnect = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_sendOfflineMessage = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 6;

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
			// finds it within the same process.
			attachInterface(this, DESCRIPTOR);
		}

		/** 同进程返回本地 Stub，否则返回代理 */
		public static IRemoteService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IRemoteService) {
				return (IRemoteService) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Answers the binder's interface query with the descriptor.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			if (code < TRANSACTION_connect || code > TRANSACTION_sendMessage) {
				return super.onTransact(code, data, reply, flags);
			}
			// Throws if the caller's parcel does not start with the token written by
			// writeInterfaceToken.
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
			case TRANSACTION_connect:
				connect();
				break;
			case TRANSACTION_disconnect:
				disconnect();
				break;
			case TRANSACTION_reconnect:
				reconnect();
				break;
			case TRANSACTION_isConnected:
				boolean connected = isConnected();
				reply.writeNoException();
				reply.writeInt(connected ? 1 : 0);
				return true;
			case TRANSACTION_setNeedConnect:
				// Booleans travel as ints: Proxy writes 1 or 0, and any non-zero value reads as
				// true.
				setNeedConnect(data.readInt() != 0);
				break;
			case TRANSACTION_sendOfflineMessage:
				sendOfflineMessage();
				break;
			// After the range check, the only code left here is TRANSACTION_sendMessage.
			default:
				sendMessage(data.readString());
				break;
			}
			reply.writeNoException();
			return true;
		}

		private static class Proxy implements IRemoteService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			/** 发起调用；intArg/strArg 非 null 时写入参数，返回应答中的 int（无则 0） */
			private int call(int code, Integer intArg, String strArg, boolean readInt) throws RemoteException {
				// Parcels come from a pool and are recycled in finally, even when transact or
				// readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (intArg != null) {
						data.writeInt(intArg);
					}
					if (strArg != null) {
						data.writeString(strArg);
					}
					// Flags of 0 make a two-way call, so the caller waits for the reply.
					remote.transact(code, data, reply, 0);
					// Rethrows an exception the service wrote into the reply; otherwise it
					// consumes the no-exception marker written by onTransact.
					reply.readException();
					return readInt ? reply.readInt() : 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void connect() throws RemoteException {
				call(TRANSACTION_connect, null, null, false);
			}

			@Override
			public void disconnect() throws RemoteException {
				call(TRANSACTION_disconnect, null, null, false);
			}

			@Override
			public void reconnect() throws RemoteException {
				call(TRANSACTION_reconnect, null, null, false);
			}

			@Override
			public boolean isConnected() throws RemoteException {
				return call(TRANSACTION_isConnected, null, null, true) != 0;
			}

			@Override
			public void setNeedConnect(boolean need) throws RemoteException {
				call(TRANSACTION_setNeedConnect, need ? 1 : 0, null, false);
			}

			@Override
			public void sendOfflineMessage() throws RemoteException {
				call(TRANSACTION_sendOfflineMessage, null, null, false);
			}

			@Override
			public void sendMessage(String json) throws RemoteException {
				// call writes strArg only when it is non-null, while the stub always reads one
				// string, so null is sent as "".
				call(TRANSACTION_sendMessage, null, json == null ? "" : json, false);
			}
		}
	}
}
