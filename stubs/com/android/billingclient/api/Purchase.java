// Stand-in for Google Play Billing 3.x (not served by any registry here). It answers "unpaid":
// it works on the in-memory StandInStore, never takes a payment and never creates a purchase.
// Only the members the app (InAppBillingManager) calls are provided.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

// Built from JSON: required "productId", "purchaseToken"; optional "purchaseTime" (ms, default 0),
// "acknowledged" (default false), "purchaseState" and "type".
// Convention of this stand-in: "purchaseState" holds a PurchaseState value (0 unspecified, 1 purchased,
// 2 pending; default 0), NOT the real JSON's 0 = purchased / 1 = cancelled. "type" (e.g. "subs") is optional;
// without it the purchase takes the type of the offered SkuDetails with the same productId.
public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {}
    }

    public static final class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    private final String sku;
    private final String purchaseToken;
    private final long purchaseTime;
    private final int purchaseState;
    final String type;
    boolean acknowledged;

    public Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        purchaseToken = o.getString("purchaseToken");
        purchaseTime = o.optLong("purchaseTime", 0L);
        purchaseState = o.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
        acknowledged = o.optBoolean("acknowledged", false);
        type = o.has("type") ? o.getString("type") : null;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
