/*
 * Carries a purchase JSON object on the bus to EventDispatcher.sendPurchase, which sends it
 * unchanged.
 */
package com.linecorp.common.android.growthy;

import org.json.JSONObject;

final class PurchaseEvent extends GrowthyEvent {
	private JSONObject purchase;

	public PurchaseEvent(JSONObject purchase) {
		this.purchase = purchase;
	}

	public JSONObject getPurchase() {
		return purchase;
	}
}
