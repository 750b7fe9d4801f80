/*
 * Collects device, app, locale and carrier facts and formats them as a semicolon-separated
 * user-agent string or as a GrowthyClientInfo object. Text from outside sources goes through
 * sanitize, which replaces separator characters with underscores so a value cannot break the field
 * layout. Country detection tries the SIM, then the context locale, then the default locale, and
 * falls back to "ZZ". buildUserAgent also advances the session's sequence counter on every call.
 */
package com.linecorp.common.android.growthy;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

class ClientInfoHelper {
	private static String cachedVersion = "";

	private static boolean cachedFlag = false;
	private static String cachedSimCountry = null;
	private static String cachedCarrier = null;

	private static final Object cacheLock = new Object();
	private static long lastUpdated = Long.MIN_VALUE;

	/**
	 * The characters that sanitize replaces when no explicit subset is passed.
	 */
	private enum Separator {
		SPACE(" "),
		DOT("."),
		SEMICOLON(";"),
		COMMMA(","),
		SLASH("/");

		private String value;

		Separator(String value) {
			this.value = value;
		}

		private String getValue() {
			return this.value;
		}
	}

	private static String getSimCountryCode(Context context) {
		final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getSimCountryIso().toUpperCase(Locale.ENGLISH);
	}

	public static String getDefaultLocaleCountry() {
		return Locale.getDefault().getCountry().toUpperCase(Locale.ENGLISH);
	}

	public static String getContextLocaleCountry(Context context) {
		return context.getResources().getConfiguration().locale.getCountry().toUpperCase(Locale.ENGLISH);
	}

	/**
	 * Each source sits in its own try, so an exception such as a missing telephony service only
	 * skips that source. For example, an empty SIM country is rejected and a context locale
	 * country of "JP" is used instead.
	 */
	public static String getCountryCode(Context context) {
		String countryCode = null;
		try {
			if (isValidCountryCode(countryCode = getSimCountryCode(context))) {
				return countryCode;
			}
		} catch (Exception e) {

		}

		try {
			if (isValidCountryCode(countryCode = getContextLocaleCountry(context))) {
				return countryCode;
			}
		} catch (Exception e) {

		}

		try {
			if (isValidCountryCode(countryCode = getDefaultLocaleCountry())) {
				return countryCode;
			}
		} catch (Exception e) {

		}

		return "ZZ";
	}

	/**
	 * Accepts any non-empty string of at most two characters; case and letters are not checked.
	 */
	private static boolean isValidCountryCode(final String countryCode) {
		if (TextUtils.isEmpty(countryCode)) {
			return false;
		}

		if (countryCode.length() > 2) {
			return false;
		}

		return true;
	}

	public static String getLanguageCode() {
		String languageCode = Locale.getDefault().getLanguage();
		if (languageCode == null) {
			languageCode = "zz";
		}
		return languageCode;
	}

	public static String getAppVersionName(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String versionName = pi.versionName;
			if (versionName != null) {
				return versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "";

	}

	private static String sanitize(String str, Separator... seps) {
		return replaceSeparators(str, "_", seps);
	}

	/**
	 * With no separators given, all five Separator values are replaced: "1.2.3" becomes "1_2_3"
	 * and "Pixel 3a" becomes "Pixel_3a". A null input gives "" and a null replacement becomes "_".
	 */
	private static String replaceSeparators(String str, String replacement, Separator... seps) {
		if (str == null) {
			return "";
		}

		if (replacement == null) {
			replacement = "_";
		}

		if (seps.length == 0) {
			seps = Separator.values();
		}

		for (Separator sep : seps) {
			str = str.replace(sep.getValue(), replacement);
		}

		return str;
	}

	public static String getMccMnc(Context context) {
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			String networkOperator = manager.getNetworkOperator();
			if (networkOperator == null) {
				networkOperator = "";
			}

			// The operator string is the MCC followed by the MNC: "310260" gives "310/260", which
			// sanitize later turns into "310_260". A string shorter than three characters makes
			// substring throw, and the catch returns "".
			String mnc = networkOperator.substring(3);
			String mcc = networkOperator.substring(0, 3);

			return mcc + "/" + mnc;
		} catch (Exception e) {
		}

		return "";
	}

	public static String getMobileCountryCode(Context context) {
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			String networkOperator = manager.getNetworkOperator();
			// Uses the same split as getMccMnc; a null or too-short operator string throws and
			// yields "".
			String mcc = networkOperator.substring(0, 3);

			return mcc;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getMobileNetworkCode(Context context) {
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			String networkOperator = manager.getNetworkOperator();
			String mnc = networkOperator.substring(3);

			return mnc;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The field order is the output format, so adding or removing a field shifts every later
	 * position. The terminal ID, network status, login type, market code, request ID and session
	 * key are appended without sanitize.
	 */
	public static String buildUserAgent(GrowthySession session) {
		StringBuffer sb = new StringBuffer();
		sb.append("Growthy").append("/").append(SdkInfo.getSdkVersion()).append(";").append(session.getAppId()).append("/").append(sanitize(getAppVersionName(session.getContext())))

		.append(";").append("2").append("/").append(sanitize(Build.VERSION.RELEASE))

		.append(";").append(TerminalIdStore.getTerminalId(session.getContext()))

		.append(";").append(sanitize(Build.MODEL))

		.append(";").append(sanitize(getCountryCode(session.getContext())))

		.append(";").append(sanitize(getLanguageCode()))

		.append(";").append(sanitize(session.getUserId()))

		.append(";").append(NetworkReachability.getNetworkStatus())

		.append(";").append(session.getLoginType())
		// logintype

		.append(";").append(sanitize(getMccMnc(session.getContext())))
		// mccmnc

		.append(";").append(session.getMarketCode())

		.append(";").append(sanitize(session.getUserId()))

		.append(";").append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.UK).format(new Date())).append(";").append(getPlatformName()).append(";").append(session.getRequestId()).append(";").append(UUID.randomUUID().toString().substring(0, 5) + "-" + session.getSequence());

		// Each user agent uses up one sequence number: after a field ending "-7", the next call
		// carries 8. Building a string the caller never sends still advances the counter.
		session.setSequence(session.getSequence() + 1);

		sb.append(";").append(session.getSessionKey());

		return sb.toString();
	}



	/**
	 * Fills the same facts as buildUserAgent into an object. It takes the terminal identifier from
	 * contextId, stores MCC and MNC as separate unsanitized fields, and leaves the session
	 * sequence untouched.
	 */
	public static GrowthyClientInfo createClientInfo(Context context, String applicationIdentifier, String contextId, String providerKey,
			int LoginType, String marketCode ) {

		GrowthyClientInfo clientInfo = new GrowthyClientInfo();

		clientInfo.sdkVersion = SdkInfo.getSdkVersion();
		clientInfo.applicationIdentifier = applicationIdentifier;
		clientInfo.applicationVersion = sanitize(getAppVersionName(context));
		clientInfo.platformType = 2;
		clientInfo.platformVersion = sanitize(Build.VERSION.RELEASE);
		clientInfo.terminalIdentifier = contextId;
		clientInfo.deviceName = sanitize(Build.MODEL);
		clientInfo.countryCode = sanitize(getCountryCode(context));
		clientInfo.languageCode = sanitize(getLanguageCode());
		clientInfo.providerKey = sanitize(providerKey);
		clientInfo.networkStatus = NetworkReachability.getNetworkStatus();
		clientInfo.loginType = LoginType;
		clientInfo.marketCode = marketCode;
		clientInfo.mobileCountryCode = getMobileCountryCode(context);
		clientInfo.mobileNetworkCode = getMobileNetworkCode(context);
		// Locale.UK keeps digits and symbols in the timestamp independent of the device locale.
		clientInfo.clientTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.UK).format(new Date());

		return clientInfo;
	}

	public static String getPlatformName() {
		return "APP/SA";
	}

}
