/*
 * Bus payload for a sequential event. toJson builds the object that EventDispatcher queues:
 * seqName fixed to INFLOW_SEQUENTIAL, the given value and user state, and extra as a nested
 * object.
 */
package com.linecorp.common.android.growthy;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class SequentialEvent extends GrowthyEvent {
	private String seqName = "INFLOW_SEQUENTIAL";
	private String seqValue;
	private int userState;
	private Map<String, String> extra;
	
	public SequentialEvent(String seqValue, int userState, Map<String, String> extra) {
		this.seqValue = seqValue;
		this.userState = userState;
		this.extra = extra;
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject jsonOBJ = new JSONObject();
		jsonOBJ.put("seqName", seqName);
		jsonOBJ.put("seqValue", seqValue);
		jsonOBJ.put("userState", userState);

		JSONObject paramJson = new JSONObject();
		// A null extra map still yields an empty extra object, so the key is always present.
		if (extra != null) {
			for (Map.Entry<String, String> e : extra.entrySet()) {
				paramJson.put(e.getKey(), e.getValue());
			}
		}
		jsonOBJ.put("extra", paramJson);
		
		return jsonOBJ;
	}
}
