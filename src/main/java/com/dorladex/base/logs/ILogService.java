/*
 * Declares five logging calls, one per level, each taking a file name, a tag and a message. Stub
 * registers itself under DESCRIPTOR in its constructor, so asInterface finds a service's Stub
 * subclass again through queryLocalInterface, and asBinder returns the Stub itself.
 */
package com.dorladex.base.logs;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * LogService's interface: a line of a level for a log file. LogService runs in the app's own
 * process, so Stub hands out the service's local object.
 */
public interface ILogService extends IInterface {

	void v(String filename, String tag, String msg) throws RemoteException;

	void i(String filename, String tag, String msg) throws RemoteException;

	void d(String filename, String tag, String msg) throws RemoteException;

	void w(String filename, String tag, String msg) throws RemoteException;

	void e(String filename, String tag, String msg) throws RemoteException;

	public static abstract class Stub extends Binder implements ILogService {

		private static final String DESCRIPTOR = "com.dorladex.base.logs.ILogService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ILogService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// No proxy is built here: for a binder from another process, queryLocalInterface finds
			// no local interface and this returns null.
			return (ILogService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

	}

}
