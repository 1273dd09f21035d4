// Stand-in for Google Play Billing 3.x (not served by any registry here). It answers "unpaid":
// it works on the in-memory StandInStore, never takes a payment and never creates a purchase.
// Only the members the app (InAppBillingManager) calls are provided.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

// The stand-in's store: EMPTY by default and filled only by tests (same package, src/test/java).
final class StandInStore {
    static final List<SkuDetails> offeredSkus = new ArrayList<>();
    static final List<Purchase> ownedPurchases = new ArrayList<>();

    private StandInStore() {}

    static void reset() {
        offeredSkus.clear();
        ownedPurchases.clear();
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
