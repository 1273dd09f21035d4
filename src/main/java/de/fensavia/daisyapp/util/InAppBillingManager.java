/*
 * Wraps the Google Play Billing client to track one subscription that unlocks premium features.
 * setup must run first: it creates the client, connects, and once connected calls
 * retrieveIabStatus. That method fetches product details asynchronously and reads the current
 * purchases to set plusStatus. buyPremium starts the purchase flow, whose outcome arrives in the
 * purchase listener installed by setup. userHasPremium answers from plusStatus; while the status
 * is still unknown, it falls back on a cached last-active flag and a failed-attempt counter in
 * SharedPreferences, so a user who was subscribed keeps access for a limited number of app starts.
 */
package de.fensavia.daisyapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchasesResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class InAppBillingManager {
    private static final String TAG = InAppBillingManager.class.getCanonicalName();

    /**
     * Created by setup. retrieveIabStatus, acknowledgePurchaseIfNeeded and buyPremium all
     * dereference it, so setup has to have run first.
     */
    private static BillingClient billingClient;
    /**
     * Filled by the product details query; buyPremium does nothing while it is null.
     */
    private static SkuDetails plusSKUDetails;
    private static String plusPrice;
    private static String plusDescription;
    private static String plusTitle;

    /**
     * Purchase time of the most recently processed purchased subscription; null until one is seen.
     */
    private static Date lastRenewedDate;

    /**
     * UNKNOWN lasts until a purchase query or a purchase result decides the status. It is the only
     * state in which userHasPremium uses the cached fallback.
     */
    public enum IabStatus {
        UNKNOWN, PURCHASED, NOT_PURCHASED
    }

    public enum IabErrorType {
        ALREADY_PURCHASED,
        USER_CANCELLED,
        OTHER
    }

    private static IabStatus plusStatus = IabStatus.UNKNOWN;
    private static boolean productInfoLoaded = false;
    /**
     * Stops overlapping status retrievals; it is cleared only when the product details callback
     * runs.
     */
    private static boolean iabInfoRetrievalInFlight = false;
    /**
     * Set when a purchase attempt reports that billing is unavailable; nothing here clears it.
     */
    private static boolean iabNotAvailable = false;
    /**
     * isSetup becomes true only after a successful connection. setupInProgress makes repeated
     * calls to setup return while the connection is pending.
     */
    private static boolean isSetup = false;
    private static boolean setupInProgress = false;

    public static Date getLastRenewedDate(){
        return lastRenewedDate;
    }

    private static final String SHARED_IAB_SETTINGS_KEY = "SharedIABSettings";
    private static SharedPreferences sharedPreferences = null;

    /**
     * A separate preferences file holding the cached subscription state and the failed validation
     * counter. Throws if the application context is missing.
     */
    private static SharedPreferences getSharedPreferences() {
        if(sharedPreferences == null) {
            @Nullable Context ctx = DaisyApplication.getAppContext();
            if(ctx == null) {
                throw new RuntimeException("Could not get application context");
            }
            sharedPreferences = ctx.getSharedPreferences(SHARED_IAB_SETTINGS_KEY, Context.MODE_PRIVATE);
        }

        return sharedPreferences;
    }

    /**
     * Shared by all six post methods; listeners stay referenced until removed.
     */
    private static final List<OnInAppBillingStatusChangedListerner> listeners = new ArrayList<>();

    public interface OnInAppBillingStatusChangedListerner {
        void onInAppBillingStatusChanged(IabStatus newStatus);
        void onInAppBillingInfoAvailable();
        void onInAppBillingInfoFailedToLoad(IabErrorType errorType);
        void onInAppBillingPurchaseSucceeded();
        void onInAppBillingPurchaseFailed(IabErrorType errorType);
        void onInAppBillingUnavailable();
    }
      
    /**
     * Returns at once when a setup has succeeded or is still under way.
     */
    public static void setup(final Context context) {
        if (isSetup || setupInProgress) {
            return;
        }

        setupInProgress = true;

        // Receives the results of purchase flows started by buyPremium and any other purchase
        // updates the billing library reports.
        PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
                Log.d(TAG, "IAB buy result: " + billingResult.getDebugMessage());

                // On failure, a purchase failure is posted, preceded by an unavailability message
                // when billing itself is unavailable. A cancellation gets its own error type so
                // the UI can treat it apart from real errors.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Error purchasing: " + billingResult.getDebugMessage());

                    IabErrorType errorType = IabErrorType.OTHER;
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        // Cancelling purchase is not an error from a UI perspective
                        errorType = IabErrorType.USER_CANCELLED;
                    }

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                        iabNotAvailable = true;
                        postInAppBillingUnavailableMessage();
                    }

                    postInAppBillingPurchaseFailedMessage(errorType);
                }

                // The purchases list is processed even after a non-OK code. Each purchased item is
                // acknowledged, but the status changes and a success message is posted only on the
                // first move to PURCHASED.
                if(purchases != null) {
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            acknowledgePurchaseIfNeeded(purchase);

                            if (plusStatus != IabStatus.PURCHASED) {
                                plusStatus = IabStatus.PURCHASED;

                                lastRenewedDate = new Date(purchase.getPurchaseTime());
                                postInAppBillingPurchaseSucceededMessage();
                            }
                        }
                    }
                }
            }
        };

        billingClient = BillingClient.newBuilder(context)
            .setListener(purchaseListener)
            .enablePendingPurchases()
            .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup result triggers the first status retrieval and marks the
                // manager as set up.
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    // The BillingClient is ready
                    retrieveIabStatus();
                    isSetup = true;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Runs two queries one after the other: product details, answered later through a callback,
     * and purchases, answered directly. Status messages can therefore reach listeners before the
     * info messages.
     */
    public static void retrieveIabStatus() {
        if(iabInfoRetrievalInFlight) {
            // IAB info retrieval already in progress
            return;
        }

        iabInfoRetrievalInFlight = true;

        // Get SkuDetails asynchronously
        List<String> skuList = new ArrayList<> ();
        // The only product queried; the price, title, description and purchase details all come
        // from it.
        skuList.add("de.fensavia.daisyapp.oneyear.price.8.99");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(params.build(),
            new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    Log.d(TAG, "IAB purchase result: " + billingResult.getDebugMessage());

                    // Process the result.
                    if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            postInAppBillingInfoFailedToLoadMessage(IabErrorType.ALREADY_PURCHASED);
                        } else {
                            postInAppBillingInfoFailedToLoadMessage(IabErrorType.OTHER);
                        }

                    } else if (skuDetailsList != null) {
                        // If several details come back, the last one wins. An empty list leaves
                        // productInfoLoaded false but still posts the info-available message.
                        for (SkuDetails skuDetails : skuDetailsList) {
                            plusSKUDetails = skuDetails;
                            plusPrice = skuDetails.getPrice();
                            plusDescription = skuDetails.getDescription();
                            plusTitle = skuDetails.getTitle();
                            productInfoLoaded = true;
                        }

                        postInAppBillingInfoAvailableMessage();
                    } else {
                        postInAppBillingInfoFailedToLoadMessage(IabErrorType.OTHER);
                    }

                    // Reached on every path through the callback, so the in-flight guard is
                    // released whatever the result.
                    iabInfoRetrievalInFlight = false;
                }
            });

        // queryPurchases returns its result directly rather than through a callback, so the status
        // below is decided before this method returns.
        PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        BillingResult billingResult = purchasesResult.getBillingResult();
        List<Purchase> purchases = purchasesResult.getPurchasesList();

        // A failed purchase query is reported as an info failure and leaves plusStatus unchanged.
        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                postInAppBillingInfoFailedToLoadMessage(IabErrorType.ALREADY_PURCHASED);
            } else {
                postInAppBillingInfoFailedToLoadMessage(IabErrorType.OTHER);
            }

        } else if (purchases != null) {
            boolean isPlusPurchased = false;
            // Entries not in the PURCHASED state are skipped. Each purchased entry updates the
            // status, the cache and the date and posts a status message. With two purchased
            // entries, two messages are posted and lastRenewedDate ends up with the later entry's
            // time.
            for (Purchase purchase : purchases) {
                if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED){
                    continue;
                }

                isPlusPurchased = true;

                lastRenewedDate = new Date(purchase.getPurchaseTime());
                plusStatus = IabStatus.PURCHASED;
                updateLastActiveStateCache(true);
                resetFailedValidationAttemptsCount();
                postInAppBillingStatusChangedMessage();

                acknowledgePurchaseIfNeeded(purchase);
            }

            // An OK result with no purchased entry, including an empty list, marks the user as not
            // subscribed and clears the grace counter. A null list leaves the status unchanged.
            if (!isPlusPurchased) {
                plusStatus = IabStatus.NOT_PURCHASED;
                updateLastActiveStateCache(false);
                resetFailedValidationAttemptsCount();
                postInAppBillingStatusChangedMessage();
            }

        }

    }

    /**
     * Only purchases not yet acknowledged are sent; the result callback does nothing.
     */
    private static void acknowledgePurchaseIfNeeded(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> {
            });
        }
    }

    /**
     * Returns without any feedback when the user has already purchased or product details have not
     * loaded. The outcome of the flow reaches the purchase listener set up in setup, not this
     * method.
     */
    public static void buyPremium(Activity activity) {
        if(plusStatus == IabStatus.PURCHASED) {
            // Nothing to be done
            return;
        }

        if(plusSKUDetails == null) {
            // The info about the item is not yet loaded
            return;
        }

        BillingFlowParams billingFlowParams = com.android.billingclient.api.BillingFlowParams
            .newBuilder()
            .setSkuDetails(Objects.requireNonNull(plusSKUDetails))
            .build();

        // Launch the billing flow
        int responseCode = billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
    }

    /**
     * Static, so it lasts for the rest of the process. Once userHasPremium grants access under an
     * unknown status, later calls in the same process return true without counting again.
     */
    private static boolean plusGracePeriodActiveForAppStart = false;

    /**
     * Trace for an unknown status with the cache saying active and the counter at 0: the first app
     * start raises the counter to 1 and grants access; the next start finds 1 (still at most 1),
     * raises it to 2 and grants; the third finds 2 and returns false. A definite PURCHASED or
     * NOT_PURCHASED result resets the counter.
     */
    public static boolean userHasPremium() {
        if (plusStatus == IabStatus.NOT_PURCHASED) {
            return false;
        }

        //User has purchased the subscription
        if(plusStatus == IabStatus.PURCHASED){
            //Update cache
            updateLastActiveStateCache(true);

            //We reset the validation attempts count
            resetFailedValidationAttemptsCount();
            return true;
        }

        if (!plusGracePeriodActiveForAppStart) {
            // Grace period not yet started for this app start

            // Check if the last state was active and if we don't have more than 1 fails (1 fail is permitted)
            if(wasSubscriptionPreviouslyActive() &&
                getNumberOfFailedValidationAttempts() <= 1) {
                // Enable grace period and count the failed validation
                incrementFailedValidationAttemptsCount();
            }
            else{
                // Denial also clears the cached active flag, so the fallback stays off until a
                // purchase is confirmed again.
                updateLastActiveStateCache(false);
                resetFailedValidationAttemptsCount();

                return false;
            }
        }

        plusGracePeriodActiveForAppStart = true;
        return true;
    }

    /**
     * True only after a purchase attempt has reported billing as unavailable.
     */
    public static boolean isIabNotAvailable() {
        return iabNotAvailable;
    }

    /**
     * Passes plusStatus as it is at the moment of posting.
     */
    private static void postInAppBillingStatusChangedMessage() {
        for (OnInAppBillingStatusChangedListerner listerner : listeners) {
            listerner.onInAppBillingStatusChanged(plusStatus);
        }
    }

    private static void postInAppBillingInfoAvailableMessage() {
        for (OnInAppBillingStatusChangedListerner listerner : listeners) {
            listerner.onInAppBillingInfoAvailable();
        }
    }

    private static void postInAppBillingInfoFailedToLoadMessage(IabErrorType errorType) {
        for (OnInAppBillingStatusChangedListerner listerner : listeners) {
            listerner.onInAppBillingInfoFailedToLoad(errorType);
        }
    }

    private static void postInAppBillingPurchaseFailedMessage(IabErrorType errorType) {
        for (OnInAppBillingStatusChangedListerner listerner : listeners) {
            listerner.onInAppBillingPurchaseFailed(errorType);
        }
    }

    private static void postInAppBillingPurchaseSucceededMessage() {
        for (OnInAppBillingStatusChangedListerner listerner : listeners) {
            listerner.onInAppBillingPurchaseSucceeded();
        }
    }

    private static void postInAppBillingUnavailableMessage() {
        for (OnInAppBillingStatusChangedListerner listerner : listeners) {
            listerner.onInAppBillingUnavailable();
        }
    }

    public static void addOnInAppBillingStatusChangedListerner(OnInAppBillingStatusChangedListerner listener) {
        listeners.add(listener);
    }

    public static void removeOnInAppBillingStatusChangedListerner(OnInAppBillingStatusChangedListerner listener) {
        listeners.remove(listener);
    }

    /**
     * Set once product details have been parsed and never reset.
     */
    public static boolean isProductInfoLoaded() {
        return productInfoLoaded;
    }

    public static String getPlusPrice() {
        return plusPrice;
    }

    public static String getPlusDescription() {
        return plusDescription;
    }

    public static String getPlusTitle() {
        return plusTitle;
    }



    //region Caching subscription validation methods

    //region Strings for SharedPreferences
    private static final String SETTINGS_LAST_SUBSCRIPTION_ACTIVE_STATE_KEY = "LastSubscriptionActiveState";
    /**
     * Both keys are stored in the SharedIABSettings file. The counter is removed rather than set
     * to zero, and reading a missing key gives 0.
     */
    private static final String SETTINGS_NUMBER_OF_FAILED_VALIDATION_ATTEMPTS_KEY = "FailedValidationAttempts";
    //endregion

    private static boolean wasSubscriptionPreviouslyActive() {
        return getSharedPreferences()
                .getBoolean(SETTINGS_LAST_SUBSCRIPTION_ACTIVE_STATE_KEY, false);
    }

    private static int getNumberOfFailedValidationAttempts() {
        return getSharedPreferences()
                .getInt(SETTINGS_NUMBER_OF_FAILED_VALIDATION_ATTEMPTS_KEY, 0);
    }

    /**
     * Called with true whenever a purchase is confirmed, by the query or by userHasPremium. Called
     * with false when the purchase query finds none or the fallback denies access.
     */
    private static void updateLastActiveStateCache(boolean lastActiveState) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putBoolean(SETTINGS_LAST_SUBSCRIPTION_ACTIVE_STATE_KEY, lastActiveState);
        editor.apply();
    }

    /**
     * apply() updates the preferences in memory at once, so the next read already sees the
     * incremented value.
     */
    private static void incrementFailedValidationAttemptsCount() {
        int currentAttempts = getNumberOfFailedValidationAttempts();
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putInt(SETTINGS_NUMBER_OF_FAILED_VALIDATION_ATTEMPTS_KEY, currentAttempts + 1);
        editor.apply();
    }

    private static void resetFailedValidationAttemptsCount() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.remove(SETTINGS_NUMBER_OF_FAILED_VALIDATION_ATTEMPTS_KEY);
        editor.apply();
    }

    //endregion
}
