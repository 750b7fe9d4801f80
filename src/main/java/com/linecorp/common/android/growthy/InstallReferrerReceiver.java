/*
 * Saves the referrer extra of an install broadcast in shared preferences under InstallReferrer.
 */
package com.linecorp.common.android.growthy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Keeps the referrer of the store's INSTALL_REFERRER broadcast where GrowthySession reads it; the
 * next session start sends it.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		// A missing or empty extra is ignored, so an earlier saved referrer is never replaced with
		// nothing.
		if (!TextUtils.isEmpty(referrer)) {
			// This is the same preference file that GrowthyManager.setLaunchUri writes to, under a
			// different key; commit writes synchronously on the receiver's thread.
			context.getSharedPreferences("SCC_PrefName", Context.MODE_PRIVATE).edit()
					.putString("InstallReferrer", referrer).commit();
		}
	}
}
