/*
 * A static front over one GrowthySession, so initialize() must come first, because every other
 * call reads the session. The queue delivers on the posting thread, so each post runs the
 * dispatcher's handler inside the caller's own call. start, stop and didUserChange change the
 * session before posting, so the handler already sees the new state.
 */
package com.linecorp.common.android.growthy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.linecorp.common.android.growthy.util.GLog;

import java.util.Map;

import org.json.JSONObject;

/**
 * The app's entry to the analytics SDK. initialize() creates the session and registers its event
 * dispatcher on the session's EventQueue; every other call posts one event to that queue.
 */
public class GrowthyManager {

	public enum GrowthyPhase {
		REAL, ALPHA, SANDBOX
	}

	public enum LoginType {
		/**
		 * BEFORE_LOGIN maps to 0, and getValue gives the int form that didUserChange's loginType
		 * parameter takes.
		 */
		BEFORE_LOGIN(0);

		private final int value;

		LoginType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public static class SessionConfig {
		public String appId;
		/**
		 * Stays REAL when the app leaves phase unset.
		 */
		public GrowthyPhase phase = GrowthyPhase.REAL;
		public String marketCode;
		public boolean loggingEnabled;
		public boolean testMode;
		// when set, replaces the phase's collector URL
		public String collectorUrl;
	}

	private static GrowthySession session;

	public static void initialize(Context context, SessionConfig config) {
		GLog.setEnabled(config.loggingEnabled);
		// Only the application context is kept, so the session never holds an Activity. A second
		// initialize replaces the session and registers a new dispatcher on the new session's
		// queue.
		session = new GrowthySession(context.getApplicationContext(), config);
		session.getAnalytics().register(new EventDispatcher(session));
	}

	// keeps the URI the app was launched with; the next start sends its trtype and trid
	public static void setLaunchUri(Context context, Uri uri) {
		if (uri != null) {
			// A null uri leaves any earlier saved URI in place; commit() writes synchronously
			// before returning.
			context.getSharedPreferences("SCC_PrefName", Context.MODE_PRIVATE).edit()
					.putString("LaunchURI", uri.toString()).commit();
		}
	}

	public static void start() {
		session.setActive(true);
		session.getAnalytics().post(new StartEvent());
	}

	public static void stop() {
		session.setActive(false);
		session.getAnalytics().post(new StopEvent());
	}

	public static void trackEvent(String eventName, JSONObject params) {
		session.getAnalytics().post(new ParamsEvent(eventName, params));
	}

	public static void trackSequentialEvent(String seqValue, int userState, Map<String, String> extra) {
		session.getAnalytics().post(new SequentialEvent(seqValue, userState, extra));
	}

	public static void flushCustomEvents() {
		session.getAnalytics().post(new FlushCustomEvent());
	}

	public static void flushSequentialEvents() {
		session.getAnalytics().post(new FlushSequentialEvent());
	}

	public static void flushAllEvents() {
		session.getAnalytics().post(new FlushAllEvent());
	}

	public static void setProfile(JSONObject profile, boolean update) {
		session.getAnalytics().post(new ProfileEvent(profile, update));
	}

	public static void trackPurchase(JSONObject purchase) {
		session.getAnalytics().post(new PurchaseEvent(purchase));
	}

	public static void willUserChange() {
		session.getAnalytics().post(new WillUserChangeEvent());
	}

	public static void didUserChange(String userId, int loginType) {
		session.setUserId(userId);
		session.setLoginType(loginType);
		// EmptyEvent carries no data; the new user id and login type travel in the session, set
		// just above.
		session.getAnalytics().post(new EmptyEvent());
	}

	// the result of a Play billing purchase activity; sku is the product asked for
	public static void handleActivityResult(int resultCode, Intent data, String sku) {
		// Goes straight to BillingPurchaseHandler instead of through the queue, using the
		// session's application context.
		BillingPurchaseHandler.handleActivityResult(session.getContext(), resultCode, data, sku);
	}
}
