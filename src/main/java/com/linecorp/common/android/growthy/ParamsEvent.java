/*
 * Pairs an event name with its JSON parameters and serializes both under "eventName" and "params".
 */
package com.linecorp.common.android.growthy;

import org.json.JSONException;
import org.json.JSONObject;

final class ParamsEvent extends GrowthyEvent {
	private String eventName;
	private JSONObject params;
	
	public ParamsEvent(String eventName, JSONObject params) {
		this.eventName = eventName;
		this.params = params;
	}
	
	/**
	 * A null params leaves the "params" key out, because JSONObject.put with null removes the
	 * mapping.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("eventName", this.eventName);
		json.put("params", this.params);
		return json;
	}
}
