/*
 * Supplies the fixed SDK version string used in user agents and client info.
 */
package com.linecorp.common.android.growthy;

class SdkInfo {
	static final String getSdkVersion() {
		return "1.3.3";
	}

}
