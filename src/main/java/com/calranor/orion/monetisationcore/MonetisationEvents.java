/*
 * Callbacks that carry each result back to the host as a numeric status, its name and JSON text.
 * Those fed through Utils.PostJson get an HTTP status or -1, and the tests expect store results as
 * 0 SUCCESSFUL, 1 FAILED or 2 NOT_SUPPORTED.
 */
package com.calranor.orion.monetisationcore;

// Unity's C# proxy implements it.
public interface MonetisationEvents {
    void OnInitialisedListener(int status, String statusName, String json);
    void OnInventoryReceivedListener(int status, String statusName, String json);
    void OnProductPurchasedListener(int status, String statusName, String json);
    void OnPurchasesListener(int status, String statusName, String json);
    void OnPendingPurchasesListener(int status, String statusName, String json);
    void OnPurchaseHistoryListener(int status, String statusName, String json);
    /**
     * This is the only callback that passes the transaction id apart from the JSON; the tests
     * expect both to be empty on failure.
     */
    void OnProductConsumedListener(int status, String statusName, String transactionId, String json);
    void OnTransactionFinishedListener(int status, String statusName, String json);
    void OnValidatePurchaseListener(int status, String statusName, String json);
    void OnProductsDynamicStoreListener(int status, String statusName, String json);
    void OnFeedDynamicStoreListener(int status, String statusName, String json);
    void OnActiveSubscriptionsListener(int status, String statusName, String json);
}
