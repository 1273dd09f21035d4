// Stand-in for Google Play Billing 3.x (not served by any registry here). It answers "unpaid":
// it works on the in-memory StandInStore, never takes a payment and never creates a purchase.
// Only the members the app (InAppBillingManager) calls are provided.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

// Built from JSON: required "productId" and "type" (e.g. "subs"); optional "price", "title", "description".
public final class SkuDetails {
    final String sku;
    final String type;
    private final String price;
    private final String title;
    private final String description;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        type = o.getString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }
}
