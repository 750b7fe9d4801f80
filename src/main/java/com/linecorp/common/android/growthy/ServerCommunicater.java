/*
 * Every send method builds a small JSON body and passes it to post(), which adds the headers, the
 * optional test query and the URL, then hands off to HttpClient.aSyncPost. Nothing blocks: the
 * listener is called later from the HttpClient callback with the stream, the status and any
 * exception. Reports are independent, and no ordering, queueing or retry happens in this class.
 */
package com.linecorp.common.android.growthy;

import com.linecorp.common.android.growthy.httpclient.HttpClient;
import com.linecorp.common.android.growthy.util.GLog;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends each report of the session to the collector as a JSON POST to serverUrl + "/" + report
 * name. The User-Agent carries the client description ClientInfoHelper builds; a test-mode session
 * adds the query test=1. The listener gets the status and the response body of each request.
 */
class ServerCommunicater {
	private static final String TAG = "s";

	interface Listener {
		void onResultServer(InputStream rawData, int responseCode, Exception e);
	}

	private final String serverUrl;
	private final GrowthySession session;

	ServerCommunicater(String serverUrl, GrowthySession session) {
		this.serverUrl = serverUrl;
		this.session = session;
	}

	void sendPlayTime(long playTime, Listener listener) {
		post("playtime", body("playTime", playTime), listener);
	}

	void sendReturnTime(long returnTime, Listener listener) {
		// firstExecution is read from the session when this is sent, not when the return time was
		// measured.
		post("returntime", body("returnTime", returnTime, "firstExecution", session.isFirstExecution()), listener);
	}

	void sendInstallReferrer(String referrer, Listener listener) {
		post("referrer", body("referrer", referrer), listener);
	}

	void sendAdvertisingId(String advertisingId, boolean limitAdTracking, Listener listener) {
		post("adid", body("adId", advertisingId, "limitAdTracking", limitAdTracking), listener);
	}

	void sendLaunchReferrer(String trackingType, String trackingId, Listener listener) {
		post("launch", body("trtype", trackingType, "trid", trackingId), listener);
	}

	void sendProfile(JSONObject profile, boolean update, Listener listener) {
		post("profile", body("profile", profile, "update", update), listener);
	}

	void sendPurchase(JSONObject purchase, Listener listener) {
		post("purchase", body("purchase", purchase), listener);
	}

	void sendEvents(List<JSONObject> events, Listener listener) {
		// The list becomes a JSON array under the key events.
		post("events", body("events", new JSONArray(events)), listener);
	}

	void sendSequentialEvents(List<JSONObject> events, Listener listener) {
		// Same body shape as sendEvents; only the report path differs.
		post("sequential", body("events", new JSONArray(events)), listener);
	}

	void sendHeartbeat(Listener listener) {
		// The heartbeat carries no fields, so the body is the two characters {}.
		post("heartbeat", new JSONObject(), listener);
	}

	// key, value, key, value, ...
	private static JSONObject body(Object... pairs) {
		JSONObject json = new JSONObject();
		try {
			// Pairs must be even in number: an odd count reads past the end and throws an
			// ArrayIndexOutOfBoundsException that the catch doesn't take, and a non-String key
			// fails the cast in the same way.
			for (int i = 0; i < pairs.length; i += 2) {
				json.put((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			GLog.e(TAG, "JSON exception.", e);
		}
		return json;
	}

	private void post(String report, JSONObject body, final Listener listener) {
		Map<String, String> headers = new HashMap<String, String>();
		// Built afresh on every request from the session's current state.
		headers.put("User-Agent", ClientInfoHelper.buildUserAgent(session));
		headers.put("Content-Type", "application/json; charset=UTF-8");
		// Outside test mode the query is null, meaning no query at all.
		Map<String, String> query = session.isTestMode() ? Collections.singletonMap("test", "1") : null;

		GLog.d(TAG, "send " + report + " : " + body);
		// The https flag comes from the URL prefix; for example, a serverUrl ending in /v2 with
		// the report playtime posts to .../v2/playtime.
		HttpClient.aSyncPost(serverUrl.startsWith("https"), serverUrl + "/" + report, query, headers, body.toString(),
				new HttpClient.Response() {
					@Override
					public void onResponse(InputStream is, int status, Exception error) {
						// Runs on HttpClient's worker thread, not the caller's, and passes all
						// three values through unchanged.
						listener.onResultServer(is, status, error);
					}
				});
	}
}
