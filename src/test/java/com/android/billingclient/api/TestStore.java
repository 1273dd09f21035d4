package com.android.billingclient.api;

import org.json.JSONException;

/**
 * Adds to the billing stand-in's store from tests: the only place where anything is ever owned.
 */
public final class TestStore {

    public static final String PLUS_SKU = "de.fensavia.daisyapp.oneyear.price.8.99";

    public static void reset() {
        StandInStore.reset();
    }

    public static void ownPlus() throws JSONException {
        StandInStore.ownedPurchases.add(new Purchase("{\"productId\":\"" + PLUS_SKU
                + "\",\"type\":\"subs\",\"purchaseToken\":\"token\",\"purchaseTime\":1700000000000,\"purchaseState\":1}", "signature"));
    }

    public static boolean plusAcknowledged() {
        return StandInStore.ownedPurchases.get(0).isAcknowledged();
    }
}
