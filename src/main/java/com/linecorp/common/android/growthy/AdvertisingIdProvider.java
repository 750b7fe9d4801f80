/*
 * Reads the advertising ID and the limit-ad-tracking flag from the Google Play services
 * advertising ID service by binding to it and sending raw Binder transactions. The nested
 * ServiceConnection stores the bound IBinder in a static field on connect and clears it on
 * disconnect. A semaphore lets the binding thread wait for that callback. Both public getters hold
 * one shared lock, refuse to run on the main thread, and return "" or false on any failure.
 */
package com.linecorp.common.android.growthy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.linecorp.common.android.growthy.util.GLog;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class AdvertisingIdProvider {
	private static final String tag = "a";

	private static Object lock = new Object();
	/**
	 * Written by the connection callbacks and read by the getters; null means not bound yet or
	 * disconnected, so the next call binds again.
	 */
	private static IBinder service = null;
	private static AdvertisingServiceConnection connection = new AdvertisingServiceConnection();

	private static final class AdvertisingServiceConnection implements ServiceConnection {
		/**
		 * Starts with no permits; each onServiceConnected adds one, which a waiting
		 * bindAdvertisingService then takes.
		 */
		private static Semaphore bindLatch = new Semaphore(0);

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AdvertisingIdProvider.service = service;
			bindLatch.release();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			AdvertisingIdProvider.service = null;
		}

		public Semaphore getBindLatch() {
			return bindLatch;
		}
	}

	/**
	 * Returns the cached binder at once. Otherwise it binds and waits at most 500 ms for the
	 * connect callback, and returns null if bindService refuses, the wait times out or anything
	 * throws.
	 */
	private static IBinder bindAdvertisingService(Context context) {
		if (service != null) {
			return service;
		}

		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		try {
			if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
				if (connection.getBindLatch() != null) {
					if (connection.getBindLatch().tryAcquire(500, TimeUnit.MILLISECONDS)) {
						return service;
					}
				}
			}
		} catch (Exception e) {
			GLog.e(tag, "" + e);
			e.printStackTrace();
		}

		return null;
	}

	// for Google Play AdvertisingService
	public static String getAdvertisingId(Context context) {
		synchronized (lock) {
			// The connect callback is delivered on the main thread, so waiting for it here would
			// block the thread that must deliver it; the method returns "" at once instead.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				GLog.e(tag, "Can't be triggered in main thread");

				return "";
			}

			try {
				if (bindAdvertisingService(context) == null)
					return "";


				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String id = "";
				try {
					data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
					// Transaction 1 sends only the interface token; the reply holds a possible
					// remote exception followed by the ID string.
					bindAdvertisingService(context).transact(1, data, reply, 0);
					// Rethrows an error reported by the service, which the outer catch turns into
					// "".
					reply.readException();
					id = reply.readString();
				} finally {
					// Parcels come from a shared pool, so they are recycled in finally even when
					// the transaction throws.
					reply.recycle();
					data.recycle();
				}

				return id;

			} catch (Exception e) {
				GLog.e(tag, "" + e);
				e.printStackTrace();
			}

			return "";
		}

	}

	// for Google Play AdvertisingService
	public static boolean isLimitAdTrackingEnabled(Context context) {
		synchronized (lock) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				GLog.e(tag, "Can't be triggered in main thread");

				return false;
			}

			try {
				if (bindAdvertisingService(context) == null) {
					return false;
				}

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean isLatEnabled = false;
				try {
					data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
					data.writeInt(1);
					bindAdvertisingService(context).transact(2, data, reply, 0);
					reply.readException();
					// Any non-zero int in the reply counts as enabled.
					isLatEnabled = reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}

				return isLatEnabled;
			} catch (Exception e) {
				GLog.e(tag, "" + e);
				e.printStackTrace();
			}

			return false;
		}
	}
}
