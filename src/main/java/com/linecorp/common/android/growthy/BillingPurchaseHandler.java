/*
 * Turns the result of a Play Store purchase flow into a purchase event for
 * GrowthyManager.trackPurchase. handleActivityResult tells a completed purchase from a
 * cancellation. For a completed purchase, the INAPP_PURCHASE_DATA JSON is validated and parsed; a
 * cancellation is reported with no order data. reportPurchase binds to the Play Store billing
 * service, looks up product details through InAppBillingBridge in the connection callback, and
 * merges them with the order fields into one JSON object. Reporting is asynchronous and happens
 * only once that callback runs.
 */
package com.linecorp.common.android.growthy;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.linecorp.common.android.growthy.util.GLog;

import org.json.JSONException;
import org.json.JSONObject;

class BillingPurchaseHandler {

	/**
	 * Only RESULT_OK with valid purchase data, or RESULT_CANCELED with a non-empty sku, reaches
	 * reportPurchase; every other code just logs.
	 */
	static void handleActivityResult(final Context context, final int responseCode, final Intent purchaseIntent, final String sku) {
		if (responseCode != Activity.RESULT_OK) {
			GLog.d("GrowthyBillingGLog.er", "purchase result code : " + responseCode);
			if(responseCode == Activity.RESULT_CANCELED) {
				GLog.d("GrowthyBillingGLog.er", "purchase cancled");
				if(!TextUtils.isEmpty(sku)){
					// A cancel passes null order info, which reportPurchase turns into status "2",
					// an empty order_no and a txn_time of 0.
					reportPurchase(context, sku, null);
				}
			}
			return;
		}

		if (!isValidPurchaseData(purchaseIntent)) {
			GLog.e("GrowthyBillingGLog.er", "not purchase data");
			return;
		}
		String purchaseData = purchaseIntent.getStringExtra("INAPP_PURCHASE_DATA");
		JSONObject purchaseJson;
		try {
			purchaseJson = new JSONObject(purchaseData);
			// The product ID is taken from the purchase JSON rather than the sku argument;
			// isValidPurchaseData has already checked that the key exists.
			reportPurchase(context, purchaseJson.getString("productId"), purchaseJson);

		} catch (JSONException e) {
			GLog.e("GrowthyBillingGLog.er", "Error parsing in-app purchase data.", e);
		}
	}

	private static void reportPurchase(final Context context, final String sku, final JSONObject customorderInfo) {

		ServiceConnection billingConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {

				// Runs after the bind succeeds; the billing interface is built from the raw binder
				// before the details lookup uses it.
				Object billingInterface = InAppBillingBridge.getBillingInterface(context, service);
				String skuDetail = InAppBillingBridge.getSkuDetails(context, sku, billingInterface, false);

				try {
					// Any missing or mistyped field in the details or order JSON ends in the catch
					// below, and then the purchase is not tracked at all.
					JSONObject skuJson = new JSONObject(skuDetail);

					if(customorderInfo == null){
						GLog.d("GrowthyBillingGLog.er", "purchase data is null");
					}
					String orderID = customorderInfo == null ? "" : customorderInfo.getString("orderId") ;
					long purchaseTime = customorderInfo == null ? 0 : customorderInfo.getLong("purchaseTime");

					String productId = skuJson.getString("productId");
					String product_type = skuJson.getString("type");
					long priceMicros = skuJson.getLong("price_amount_micros");
					String priceCurrency = skuJson.getString("price_currency_code");
					String productName = skuJson.getString("title");
					String productDesc = skuJson.getString("description");
					String price_text = skuJson.getString("price");

					JSONObject paramsJson = new JSONObject();
					paramsJson.put("store", "gp");
					// "1" marks a purchase with order data, "2" one without.
					paramsJson.put("status", (customorderInfo == null ? "2" : "1"));
					paramsJson.put("order_no", orderID);
					paramsJson.put("product_id", productId);
					paramsJson.put("product_type", product_type.equals("inapp") ? "1" : "2"); // 1:인앱, 2:구독
					// Converts micro-units to whole units as a double: 1990000 micros becomes
					// 1.99.
					paramsJson.put("price", priceMicros/1e6);
					paramsJson.put("currency", priceCurrency);
					paramsJson.put("product_name", productName);
					paramsJson.put("product_desc", productDesc);
					paramsJson.put("txn_time", purchaseTime);

					GrowthyManager.trackPurchase(paramsJson);

				} catch (JSONException e) {
					GLog.d("GrowthyBillingGLog.er","json parsing error");
				}

			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				GLog.d("GrowthyBillingGLog.er","onServiceDisconnected");
			}
		};

		Intent iapServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		iapServiceIntent.setPackage("com.android.vending");
		// Everything in the report depends on this bind; if it fails, no callback arrives and
		// nothing is tracked.
		context.bindService(iapServiceIntent, billingConn, Context.BIND_AUTO_CREATE);


	}

	/**
	 * Requires that the extra parses as JSON and has all seven keys; only presence is checked, not
	 * types or values.
	 */
	private static boolean isValidPurchaseData(Intent purchaseIntent){
		if( purchaseIntent == null ) return false;

		String purchaseData = purchaseIntent.getStringExtra("INAPP_PURCHASE_DATA");
		if(purchaseData == null) return false;

		try {
			JSONObject o = new JSONObject(purchaseData);
			if (!o.has("orderId") || !o.has("packageName") || !o.has("productId")
					|| !o.has("purchaseTime") || !o.has("purchaseState")
					|| !o.has("developerPayload") || !o.has("purchaseToken")) {
				return false;
			}
		} catch (JSONException e) {
			GLog.d("GrowthyBillingGLog.er", "Error parsing purchase data");
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
