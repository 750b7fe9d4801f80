/*
 * Package-private mutable fields with no logic; three ints hold numeric codes (platform type,
 * network status, login type), and every other field, including clientTimestamp, is a string.
 */
package com.linecorp.common.android.growthy;

/**
 * Client description that ClientInfoHelper.createClientInfo fills in.
 */
class GrowthyClientInfo {
	String sdkVersion;
	String applicationIdentifier;
	String applicationVersion;
	int platformType;
	String platformVersion;
	String terminalIdentifier;
	String deviceName;
	String countryCode;
	String languageCode;
	String providerKey;
	int networkStatus;
	int loginType;
	String marketCode;
	String mobileCountryCode;
	String mobileNetworkCode;
	String clientTimestamp;
}
