/*
 * Holds the per-launch state that event sending needs: app and market settings, login state, the
 * collector URL, a session key, a request ID and a running sequence number. The constructor picks
 * the server URL from the phase or an explicit override, wires the event queue to a
 * ServerCommunicater built around this session, and records whether this is the first run. Other
 * state lives in SharedPreferences: the first-run time, the last finish time used for minutes
 * since the previous session, and a stored install referrer and launch URI whose query carries
 * tracking parameters.
 */
package com.linecorp.common.android.growthy;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.event.queue.EventQueue;
import com.event.queue.QueueType;
import com.linecorp.common.android.growthy.util.GLog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class GrowthySession {

	private static final String tag = "f";
	private Context context;
	private EventQueue analytics;
	private ServerCommunicater server;
	private String appId;
	private String marketCode;
	private boolean testMode;
	private boolean loggingEnabled;
	private GrowthyManager.GrowthyPhase phase;
	
	private int loginType = GrowthyManager.LoginType.BEFORE_LOGIN.getValue();
	private String userId;
	private Calendar startTime;
	private boolean active = false;
	private String sessionKey;
	private long sequence;
	private long sequenceBase;
	private String requestId;

	private boolean firstExecution;

	public GrowthySession(Context context, GrowthyManager.SessionConfig config) {
		this.context = context;

		analytics = new EventQueue(QueueType.DEFAULT);

		this.appId = config.appId;
		this.phase = config.phase;
		this.marketCode= config.marketCode;
		this.loggingEnabled = config.loggingEnabled;
		this.testMode = config.testMode;

		// A null or empty market code from the config becomes "gp".
		if(TextUtils.isEmpty(marketCode)){
			GLog.d(tag, "market.code is null, so set gp (dafault value)");
			marketCode = "gp";
		}

		String serverUrl;

		switch (phase) {
			case REAL:
				serverUrl = "https://release.collector.example";
				break;
			case ALPHA:
				serverUrl = "https://staging.collector.example";
				break;
			case SANDBOX:
				serverUrl = "https://sandbox.collector.example";
				break;
			default:
				serverUrl = "https://release.collector.example";
				break;
		}
		// A non-empty collectorUrl overrides the URL chosen from the phase.
		if (!TextUtils.isEmpty(config.collectorUrl)) {
			serverUrl = config.collectorUrl;
		}

		server = new ServerCommunicater(serverUrl, this);
		
		// sequenceBase must be set before createRequestId runs, because the request ID embeds it.
		sequenceBase = 0;
		sequence = 0;
		// Whole seconds since the epoch, "-", and the first five characters of a random UUID; it
		// stays fixed for the life of this object.
		sessionKey = (int) (System.currentTimeMillis() / 1000) + "-" + UUID.randomUUID().toString().substring(0, 5);
		requestId = createRequestId();

		// From here on, events queued on analytics are sent through server.
		analytics.setSender(server);
		
		// Evaluated once, so isFirstExecution stays true for the whole first session even though
		// the preference has already been written.
		firstExecution = checkFirstExecution();
	}
	
	private String createRequestId() {
		return (int) (System.currentTimeMillis() / 1000) + "-" + sequenceBase + "-" + UUID.randomUUID().toString().substring(0, 5);
	}

	private boolean checkFirstExecution() {
		SharedPreferences sp = getContext().getSharedPreferences("GROWTHY_COMMON_SHARED_PREFERENCE", Context.MODE_PRIVATE);
		// A stored 0 means never recorded; the first run stores the current time with commit,
		// which writes synchronously before returning.
		long firstExecuteTime = sp.getLong("GROWTHY_Key_First_Execute_Time", 0);
		
		if (firstExecuteTime > 0) {
			GLog.d(tag, "first exection time : " + new Date(firstExecuteTime));

			return false;
		} else {
			GLog.d(tag, "first exection");
			
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong("GROWTHY_Key_First_Execute_Time", new Date().getTime());
			editor.commit();

			return true;
		}
	}

	public boolean isFirstExecution() {
		return firstExecution;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public EventQueue getAnalytics(){
		return this.analytics;
	}
	public String getAppId(){
		return this.appId;
	}

	public String getMarketCode(){ return this.marketCode; }
	
	public int getLoginType() {
		return loginType;
	}
	
	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public boolean isTestMode() {
		return this.testMode;
	}
	
	public boolean isLoggingEnabled() {
		return this.loggingEnabled;
	}

	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public ServerCommunicater getServer() {
		return server;
	}

	public String getAdvertisingId() {
		// Returns "" when called on the main thread; otherwise it may block while the advertising
		// service binds.
		return AdvertisingIdProvider.getAdvertisingId(getContext());
	}

	public boolean isLimitAdTrackingEnabled() {
		return AdvertisingIdProvider.isLimitAdTrackingEnabled(getContext());
	}
	
	public Calendar getStartTime() {
		return this.startTime;
	}

	/**
	 * Reuses one Calendar and overwrites its time, so a second call restarts the play-time clock.
	 */
	public void markStart() {
		if (this.startTime == null) {
			this.startTime = Calendar.getInstance();
		}
		
		Date now = new Date();
		this.startTime.setTime(now);
		GLog.d(tag, "mStartTime :" + this.startTime.getTimeInMillis() + ", date:" + new Date(startTime.getTimeInMillis()));
	}

	// in seconds
	public long getPlayTime() {
		// Returns 0 before markStart. Afterwards it returns whole seconds since that call,
		// truncated, and zero or negative values, for example after the clock moves back, are
		// reported as 0.
		if (this.startTime == null) {
			return 0;
		}

		Calendar c = Calendar.getInstance();
		Date now = new Date();
		c.setTime(now);

		long diff = (c.getTimeInMillis() - this.startTime.getTimeInMillis()) / 1000;
		long playtime = diff;
		if (diff <= 0) {
			GLog.d(tag, "PlayTime is not under 0 seconds. playtime:" + diff);
			playtime = 0;
		}
		GLog.d(tag, "PlayTime : " + playtime + "s");

		return playtime;
	}

	public String getFinishTime() {
		SharedPreferences sp = getContext().getSharedPreferences("SCC_Play", Context.MODE_PRIVATE);
		return sp.getString("SCC_FinishTime", null);
	}

	public void clearFinishTime() {
		SharedPreferences sp = getContext().getSharedPreferences("SCC_Play", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sp.edit();
		editor.putString("SCC_FinishTime", null);
		editor.commit();
	}

	public void saveFinishTime() {
		SharedPreferences sp = getContext().getSharedPreferences("SCC_Play", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sp.edit();
		Calendar c = Calendar.getInstance();
		Date now = new Date();
		c.setTime(now);

		DateFormat formatter = DateFormat.getInstance();
		// Seconds of local wall time: UTC millis plus the zone offset at that instant, divided by
		// 1000, then stored as a decimal string.
		int finishTimeStamp = (int) ((c.getTimeInMillis() + c.getTimeZone().getOffset(c.getTimeInMillis())) / 1000);

		editor.putString("SCC_FinishTime", String.valueOf(finishTimeStamp));
		GLog.d(tag, "save finish time : " + finishTimeStamp + ", formatted:" + formatter.format(c.getTime()));

		editor.commit();
	}

	// return minute, take care minute as not real elapsed minute
	public long getElapsedMinutes() {
		String prevFinishTime = getFinishTime();
		GLog.d(tag, "Stored prevFinishTime : " + prevFinishTime);

		try {
			if (prevFinishTime != null) {

				Calendar c = Calendar.getInstance();
				Date now = new Date();
				c.setTime(now);

				// Uses the same local-seconds formula as saveFinishTime so both sides carry the
				// offset. A stored 1000 and a current 1150 give 150/60 = 2 minutes.
				int currentTimestamp = (int) ((c.getTimeInMillis() + c.getTimeZone().getOffset(c.getTimeInMillis())) / 1000);
				int finishTime = Integer.parseInt(prevFinishTime);
				long diff = (currentTimestamp - finishTime) / 60;
				GLog.d(tag, "returnTime(min) : " + diff);

				long returnTime = 0;
				// A stored time always yields at least 1, which keeps it apart from 0 for no
				// stored time; less than a minute, or a clock moved back, gives 1.
				if (diff <= 0) {
					returnTime = 1;
				} else {
					returnTime = diff;
				}

				return returnTime;
			}
		} catch (Exception e) {
			// An unparseable stored value is removed, so later calls return 0 instead of failing
			// again.
			clearFinishTime();
		}

		return 0;
	}

	// install
	public String getInstallReferrer() {
		SharedPreferences sp = getContext().getSharedPreferences("SCC_PrefName", Context.MODE_PRIVATE);
		return sp.getString("InstallReferrer", null);
	}

	public void clearInstallReferrer() {
		SharedPreferences sp = getContext().getSharedPreferences("SCC_PrefName", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sp.edit();
		// putString with null removes the key, so getInstallReferrer returns null afterwards.
		editor.putString("InstallReferrer", null);
		editor.commit();
	}

	// Launch URI info

	// Launch
	public Uri getLaunchUri() {
		SharedPreferences sp = getContext().getSharedPreferences("SCC_PrefName", Context.MODE_PRIVATE);
		String preferenceString = sp.getString("LaunchURI", null);
		Uri uri = null;

		if (TextUtils.isEmpty(preferenceString)) {
			GLog.d(tag, "Launch Uri does not exist.");
		} else {
			uri = Uri.parse(preferenceString);
			if (uri == null) {
				GLog.d(tag, "Launch Uri is null.");
				clearLaunchUri();
			}
		}
		return uri;
	}

	public void clearLaunchUri() {
		SharedPreferences sp = getContext().getSharedPreferences("SCC_PrefName", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sp.edit();
		editor.putString("LaunchURI", null);
		editor.commit();
	}

	// Launch
	public String getTrackingType() {
		// retrieve custom param
		// schema://host/path/?trtype=xxx&trid=yyyy
		String type = null;
		// For "?trtype=ad&trid=42" this returns "ad". If trtype is absent or empty, the launch URI
		// is cleared, so a later getTrackingId returns null even when trid was present; the call
		// order matters.
		Uri targetUri = getLaunchUri();

		if (targetUri != null) {
			String query = targetUri.getQuery();

			Map<String, String> map = parseQuery(query);

			String trType = map.get("trtype");
			if (TextUtils.isEmpty(trType)) {
				clearLaunchUri();
			}
			type = trType;
		}

		return type;
	}

	// Launch
	public String getTrackingId() {

		// retrieve custom param
		// schema://host/path/?trtype=xx&trid=xxxx
		String id = null;
		Uri targetUri = getLaunchUri();

		if (targetUri != null) {
			String query = targetUri.getQuery();

			Map<String, String> map = parseQuery(query);

			String trid = map.get("trid");
			// Mirrors getTrackingType: a missing trid clears the launch URI, so getTrackingType
			// called afterwards returns null.
			if (TextUtils.isEmpty(trid)) {
				clearLaunchUri();
			}
			id = trid;
		}

		return id;
	}

	/**
	 * Splits on "&" and then "=". A pair without a value is skipped, "a=b=c" stores a as b, a
	 * repeated key keeps its last value, and a null query gives an empty map.
	 */
	private static Map<String, String> parseQuery(String query) {
		Map<String, String> ret = new HashMap<String, String>();

		if (query != null) {
			String[] strAry = query.split("&");
			for (String str : strAry) {
				String t[] = str.split("=");
				if (t.length > 1)
					ret.put(t[0], t[1]);
			}
		}

		return ret;
	}

	public String getSessionKey() {
		return sessionKey;
	}
	public String getRequestId() {
		return requestId;
	}
	public long getSequence() {
		return sequence;
	}
	public void setSequence(long sequence) {
		this.sequence = sequence;
	}
	public long getSequenceBase() {
		return sequenceBase;
	}
	
	/**
	 * The request ID embeds sequenceBase, so changing the base also regenerates it with a fresh
	 * timestamp and random part.
	 */
	public void setSequenceBase(long sequenceBase) {
		this.sequenceBase = sequenceBase;
		requestId = createRequestId();
	}
}
