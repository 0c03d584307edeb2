/*
 * Declares the store-neutral billing operations that the host calls. Apart from the two boolean
 * checks, results come back through MonetisationEvents callbacks, not return values. The tests use
 * AmazonBillingService and call initialise before anything else.
 */
package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;

import java.util.List;

public interface IBillingService {
    boolean isStoreAvailable();
    boolean isSubscriptionSupported();
    void initialise(Activity inActivity, int inHoustonGameId, String inLanguageCode);
    void finalise();
    void queryInventory(List<String> productSkuList);
    void queryPurchases();
    void queryPurchaseHistory();
    void queryPendingPurchases();
    void purchaseProduct(String productId);
    void consumePurchase(String transactionId);
    void validatePurchaseV2(String sku, String purchaseDetails, String cancelSubscribeUrl, String purchaseToken, String signature, String orderId);
    void acknowledgePurchase(String transactionId);
    void validatePurchase(String productId, String transactionId, String signature, String isoCurrency);
    /**
     * The tests set this before getActiveSubscriptions and expect that user's subscriptions back.
     */
    void setApplicationUsername(String username);
    void getProductsDynamicStore();
    void getFeedDynamicStore();
    void getActiveSubscriptions();
}
