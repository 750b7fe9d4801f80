/*
 * Carries a profile JSON object and its update flag on the bus to EventDispatcher.sendProfile,
 * which sends both to the server.
 */
package com.linecorp.common.android.growthy;

import org.json.JSONObject;

final class ProfileEvent extends GrowthyEvent {
	private JSONObject profile;
	private boolean update;
	
	public ProfileEvent(JSONObject profile, boolean update) {
		this.profile = profile;
		this.update = update;
	}
	
	public JSONObject getProfile() {
		return profile;
	}

	public boolean isUpdate() {
		return update;
	}
}
