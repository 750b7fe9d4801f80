package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play billing service (stubs/, not Play): a run binds it for the billing intent.
 * It answers product details of the products added to it, as Play's DETAILS_LIST JSON, and never
 * reports a purchase itself.
 */
public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();

    public InAppBillingServiceStandIn addProduct(String productId, String type, long priceMicros, String currency,
            String price, String title, String description) throws JSONException {
        products.put(productId, new JSONObject().put("productId", productId).put("type", type)
                .put("price_amount_micros", priceMicros).put("price_currency_code", currency).put("price", price)
                .put("title", title).put("description", description));
        return this;
    }

    /**
     * This stub ignores apiVersion and packageName and always answers RESPONSE_CODE 0, while Play
     * answers an unsupported version or a foreign package with an error code.
     */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = products.get(id);
            if (product != null && product.optString("type").equals(type)) {
                details.add(product.toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }
}
