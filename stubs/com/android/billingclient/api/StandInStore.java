// Stand-in for Google Play Billing 3.x (not served by any registry here). It answers "unpaid":
// it works on the in-memory StandInStore, never takes a payment and never creates a purchase.
// Only the members the app (InAppBillingManager) calls are provided.
package com.android.billingclient.api;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

// The stand-in's store: its catalogue lists the one subscription the app sells, and it owns no
// purchase. Only tests (same package, src/test/java) add purchases.
final class StandInStore {
    private static final String CATALOGUE_SUBSCRIPTION = "{\"productId\":\"de.fensavia.daisyapp.oneyear.price.8.99\","
        + "\"type\":\"subs\",\"title\":\"Ein Jahr\",\"description\":\"Abonnement für ein Jahr\",\"price\":\"8,99 €\"}";

    static final List<SkuDetails> offeredSkus = new ArrayList<>();
    static final List<Purchase> ownedPurchases = new ArrayList<>();

    static {
        reset();
    }

    private StandInStore() {}

    // Back to the catalogue, with nothing owned.
    static void reset() {
        offeredSkus.clear();
        ownedPurchases.clear();
        try {
            offeredSkus.add(new SkuDetails(CATALOGUE_SUBSCRIPTION));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // Type of an owned purchase: its own "type" key if given, else the type of the offered SKU with that productId.
    static String typeOf(Purchase purchase) {
        if (purchase.type != null) return purchase.type;
        for (SkuDetails sku : offeredSkus) {
            if (sku.sku.equals(purchase.getSku())) return sku.type;
        }
        return null;
    }
}
