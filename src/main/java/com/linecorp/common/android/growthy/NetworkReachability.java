/*
 * Keeps a cached online flag in static state, refreshes it from connectivity broadcasts and passes
 * each change to a copy-on-write listener set. initialize() must run before any query, because the
 * queries read the stored context. isNetworkConnected and getNetworkStatus ask ConnectivityManager
 * afresh each time instead of reading the cache, which only decides when listeners hear about a
 * change.
 */
package com.linecorp.common.android.growthy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.linecorp.common.android.growthy.util.GLog;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells whether the device is online and tells the listeners, on the main thread, each time that
 * changes. initialize() watches connectivity broadcasts on the application context.
 */
public class NetworkReachability {
	private static final String TAG = "r";

	public interface ConnectionListener {
		void onChangeCurNwStat(boolean isOnline);
	}

	private static Context context;
	private static boolean online;
	/**
	 * Copy-on-write: a listener added or removed during a broadcast doesn't disturb the loop in
	 * progress, and adding the same listener twice keeps one entry.
	 */
	private static final Set<ConnectionListener> listeners = new CopyOnWriteArraySet<ConnectionListener>();

	public static synchronized void initialize(Context ctx) {
		Context app = ctx.getApplicationContext();
		// The same application context returns early, so repeated calls register one receiver; a
		// different context replaces the stored one and registers another receiver.
		if (context == app) {
			return;
		}
		context = app;
		// Seeded before registering, so a broadcast that only repeats the current state notifies
		// nobody.
		online = isNetworkConnected();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				boolean now = isNetworkConnected();
				// Only a flip of the state notifies; for example, wifi dropping while mobile stays
				// up keeps isConnected true and stays silent.
				if (now != online) {
					online = now;
					GLog.d(TAG, "network online : " + now);
					for (ConnectionListener listener : listeners) {
						listener.onChangeCurNwStat(now);
					}
				}
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private static NetworkInfo activeNetwork() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	// 0: offline, 1: wifi, 2: other network (mobile)
	public static int getNetworkStatus() {
		NetworkInfo info = activeNetwork();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	public static void addConnectionListener(ConnectionListener listener) {
		listeners.add(listener);
	}

	public static void removeConnectionListener(ConnectionListener listener) {
		listeners.remove(listener);
	}
}
