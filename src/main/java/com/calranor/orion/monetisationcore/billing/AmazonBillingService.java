/*
 * Adapts the Amazon in-app purchasing SDK to IBillingService by turning SDK callbacks into
 * MonetisationEvents calls that carry a status ordinal, a status name and a JSON string.
 * initialise must run first: it stores the activity, game id and language, registers the listener
 * built by getPurchaseListener and requests user data, whose response reports initialisation.
 * Product data responses fill availableProducts, and purchase and purchase-update responses fill
 * availablePurchases. purchaseProduct, consumePurchase and acknowledgePurchase read those tables,
 * so inventory and purchases must be queried first. Houston validation, dynamic store and
 * subscription requests run as tasks on one background thread.
 */
package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.houston.HoustonDynamicStore;
import com.calranor.orion.monetisationcore.houston.HoustonSubscription;
import com.calranor.orion.monetisationcore.houston.HoustonValidation;
import com.calranor.orion.monetisationcore.product.AmazonProduct;
import com.calranor.orion.monetisationcore.transaction.AmazonTransaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class AmazonBillingService implements IBillingService {
    
    /**
     * Set by queryPurchases or queryPendingPurchases just before purchase updates are requested,
     * and read when the update response arrives to choose the listener; if two queries overlap,
     * the last one set decides for both responses.
     */
    private QueryPurchaseType queryPurchaseType;
    
    /**
     * Keyed by SKU; filled from successful product data responses and read by purchaseProduct and
     * validatePurchase.
     */
    private Hashtable<String, AmazonProduct> availableProducts = new Hashtable<>();
    /**
     * Keyed by receipt id; receipts are added from purchase and purchase-update responses and
     * removed once consumed or acknowledged.
     */
    private Hashtable<String, Receipt> availablePurchases = new Hashtable<>();
    
    /**
     * One thread runs the Houston tasks one at a time in submission order, off the caller's
     * thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    
    private MonetisationEvents monetisationEvents;
    private Activity mainActivity;
    /**
     * Set only on a successful user data response; consumePurchase and acknowledgePurchase pair it
     * with stored receipts, so it stays null if that request did not succeed.
     */
    private UserData userData;
    
    private String applicationUsername;
    private int houstonGameId;
    private String languageCode;
    
    public AmazonBillingService(MonetisationEvents inMonetisationEvents) {
        monetisationEvents = inMonetisationEvents;
    }
    
    /**
     * Each handler logs the status and updates the local tables only on success. It then forwards
     * the SDK status ordinal and name, with JSON that stays an empty string for any other status.
     */
    private PurchasingListener getPurchaseListener() {
        return new PurchasingListener() {
            @Override
            public void onUserDataResponse(final UserDataResponse response) {
                Utils.Log("[onUserDataResponse] requestStatus: " + response.getRequestStatus());
                if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
                    userData = response.getUserData();
                }
                // Called whatever the status, so callers learn of failure too; the third argument
                // is always empty.
                monetisationEvents.OnInitialisedListener(response.getRequestStatus().ordinal(), response.getRequestStatus().name(), "");
            }
            
            @Override
            public void onProductDataResponse(final ProductDataResponse response) {
                Utils.Log("[onProductDataResponse] requestStatus: " + response.getRequestStatus());
                String jsonProducts = "";
                if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
                    // Clearing first means the table holds only the SKUs from the latest
                    // successful response, not the union of all earlier queries.
                    availableProducts.clear();
                    final Map<String, Product> products = response.getProductData();
                    for (Map.Entry<String, Product> product: products.entrySet()) {
                        Utils.Log("[Product] JSON: " + product.getKey());
                        if (!availableProducts.containsKey(product.getKey())) {
                            availableProducts.put(product.getKey(), new AmazonProduct(product.getValue()));
                        }
                    }
                    // The JSON array follows Hashtable iteration order, not the order of the
                    // requested SKUs.
                    jsonProducts = ConvertProductsToJsonString(getAvailableProducts());
                }
                
                monetisationEvents.OnInventoryReceivedListener(response.getRequestStatus().ordinal(), response.getRequestStatus().name(), jsonProducts);
            }
            
            @Override
            public void onPurchaseResponse(final PurchaseResponse response) {
                Utils.Log("[onPurchaseResponse] requestStatus: " + response.getRequestStatus());
                String jsonPurchases = "";
                if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
                    // Stored so that consumePurchase or acknowledgePurchase can find the receipt
                    // by id later; a repeated id replaces the earlier entry.
                    availablePurchases.put(response.getReceipt().getReceiptId(), response.getReceipt());
                    ArrayList<AmazonTransaction> transactions = new ArrayList<>();
                    // Wrapped in a one-element list so the payload has the same JSON array shape
                    // as the purchase-updates result.
                    transactions.add(new AmazonTransaction(response.getReceipt(), response.getUserData()));
                    jsonPurchases = ConvertTransactionsToJsonString(transactions);
                }
                monetisationEvents.OnProductPurchasedListener(response.getRequestStatus().ordinal(), response.getRequestStatus().name(), jsonPurchases);
            }
            
            @Override
            public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
                Utils.Log("[onPurchaseUpdatesResponse] requestStatus: " + response.getRequestStatus());
                String jsonPurchases = "";
                if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                    ArrayList<AmazonTransaction> transactions = new ArrayList<>();
                    for (final Receipt receipt : response.getReceipts()) {
                        // An existing entry, for example one stored by onPurchaseResponse, is kept
                        // rather than replaced, but every receipt still goes into the reported
                        // list.
                        if (!availablePurchases.containsKey(receipt.getReceiptId())) {
                            availablePurchases.put(receipt.getReceiptId(), receipt);
                        }
                        transactions.add(new AmazonTransaction(receipt, response.getUserData()));
                    }
                    jsonPurchases = ConvertTransactionsToJsonString(transactions);
                }
                
                // A failed response is still routed to the listener that matches the query type,
                // with empty JSON.
                switch (queryPurchaseType) {
                    case All:
                        monetisationEvents.OnPurchasesListener(response.getRequestStatus().ordinal(), response.getRequestStatus().name(), jsonPurchases);
                        break;
                    case Pending:
                        monetisationEvents.OnPendingPurchasesListener(response.getRequestStatus().ordinal(), response.getRequestStatus().name(), jsonPurchases);
                        break;
                }
            }
        };
    }
    
    @Override
    public boolean isStoreAvailable() {
        return true;
    }
    
    @Override
    public boolean isSubscriptionSupported() {
        return true;
    }
    
    @Override
    public void initialise(Activity inActivity, int inHoustonGameId, String inLanguageCode) {
        Utils.Log("[initialise] IS_SANDBOX_MODE: " + PurchasingService.IS_SANDBOX_MODE);
        
        mainActivity = inActivity;
        houstonGameId = inHoustonGameId;
        languageCode = inLanguageCode;
        
        // The application context is registered rather than the activity. Registration comes
        // before getUserData so that its response has a receiver.
        PurchasingService.registerListener(mainActivity.getApplicationContext(), getPurchaseListener());
        // The result arrives asynchronously in onUserDataResponse, which fires
        // OnInitialisedListener.
        PurchasingService.getUserData();
    }
    
    @Override
    public void finalise() {
        Utils.Log("[finalise] Ending the connection with the billing client API");
        
        // monetisationEvents is set only in the constructor, so a later initialise does not
        // restore it.
        monetisationEvents = null;
        mainActivity = null;
        userData = null;
        
        availableProducts = null;
        availablePurchases = null;
    }
    
    @Override
    public void queryInventory(final List<String> productSkuList) {
        // Duplicate SKUs collapse in the set; the answer arrives in onProductDataResponse.
        final Set<String> inventory = new HashSet<>(productSkuList);
        PurchasingService.getProductData(inventory);
    }
    
    @Override
    public void queryPurchases() {
        queryPurchaseType = QueryPurchaseType.All;
        // Passing true asks the SDK for all receipts rather than only the changes since the last
        // call; the response goes to OnPurchasesListener.
        PurchasingService.getPurchaseUpdates(true);
    }
    
    @Override
    public void queryPurchaseHistory() {
        // Answered at once without contacting the store, reporting NOT_SUPPORTED (ordinal 2) with
        // empty JSON.
        monetisationEvents.OnPurchaseHistoryListener(AmazonRequestStatus.NOT_SUPPORTED.ordinal(), AmazonRequestStatus.NOT_SUPPORTED.name(),"");
    }
    
    @Override
    public void queryPendingPurchases() {
        queryPurchaseType = QueryPurchaseType.Pending;
        // Passing false asks only for receipts changed since the last update call; the response
        // goes to OnPendingPurchasesListener.
        PurchasingService.getPurchaseUpdates(false);
    }
    
    @Override
    public void purchaseProduct(final String productId) {
        // Only SKUs from the last successful product data response can be bought; any other SKU
        // fails at once with ordinal 1 and empty JSON.
        if (availableProducts.containsKey(productId)) {
            PurchasingService.purchase(productId);
        } else {
            Utils.LogWarning("Product not found for productId/Sku: " + productId + ". Make sure you call QueryInventory() first.");
            monetisationEvents.OnProductPurchasedListener(AmazonRequestStatus.FAILED.ordinal(), AmazonRequestStatus.FAILED.name(), "");
        }
    }
    
    @Override
    public void consumePurchase(String transactionId) {
        if (availablePurchases.containsKey(transactionId)) {
            final Receipt receipt = availablePurchases.get(transactionId);
            // Built before the entry is removed so that the event can describe the receipt.
            final AmazonTransaction transaction = new AmazonTransaction(receipt, userData);
            
            // Removing the entry means a second consume or acknowledge with the same id takes the
            // failure branch.
            availablePurchases.remove(transactionId);
            
            // consumePurchase and acknowledgePurchase both report FULFILLED to the store; they
            // differ only in which listener is told and in what it receives.
            PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED);
            // Success is reported straight after the notify call, without waiting for any store
            // response.
            monetisationEvents.OnProductConsumedListener(AmazonRequestStatus.SUCCESSFUL.ordinal(), AmazonRequestStatus.SUCCESSFUL.name(), transactionId, transaction.toJson().toString());
        } else {
            Utils.LogWarning("Purchase not found to be consumed for transactionId: " + transactionId);
            monetisationEvents.OnProductConsumedListener(AmazonRequestStatus.FAILED.ordinal(), AmazonRequestStatus.FAILED.name(), "", "");
        }
    }
    
    @Override
    public void validatePurchaseV2(String sku, String purchaseDetails, String cancelSubscribeUrl,String purchaseToken, String signature, String orderId) {
        
    }
    
    @Override
    public void acknowledgePurchase(String transactionId) {
        // Same steps as consumePurchase, except the event goes to OnTransactionFinishedListener
        // and carries no separate transaction id.
        if (availablePurchases.containsKey(transactionId)) {
            final Receipt receipt = availablePurchases.get(transactionId);
            final AmazonTransaction transaction = new AmazonTransaction(receipt, userData);
            
            availablePurchases.remove(transactionId);
            
            PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED);
            monetisationEvents.OnTransactionFinishedListener(AmazonRequestStatus.SUCCESSFUL.ordinal(), AmazonRequestStatus.SUCCESSFUL.name(), transaction.toJson().toString());
        } else {
            Utils.LogWarning("Purchase not found to be acknowledge for transactionId: " + transactionId);
            monetisationEvents.OnTransactionFinishedListener(AmazonRequestStatus.FAILED.ordinal(), AmazonRequestStatus.FAILED.name(), "");
        }
    }
    
    @Override
    public void validatePurchase(final String productId, final String transactionId, final String signature, final String isoCurrency) {
        // Precondition: the SKU must be in availableProducts, because the price is read from the
        // cached product.
        AmazonProduct product = getProductBySku(productId);
        // The task captures applicationUsername as it is at this call and runs on the single
        // executor thread, with the store name written as lower-case amazon.
        executor.execute(new HoustonValidation(transactionId, signature, product.price, applicationUsername, isoCurrency, monetisationEvents, "amazon"));
    }
    
    @Override
    public void setApplicationUsername(String username) {
        // Read when validatePurchase or getActiveSubscriptions builds its task, so it must be set
        // before those calls to take effect.
        this.applicationUsername = username;
        Utils.Log("setApplicationUsername = " + applicationUsername);
    }
    
    @Override
    public void getProductsDynamicStore() {
        // The Packs and Feed requests differ only in RequestType. Both use the game id and
        // language stored by initialise, with the store name capitalised as Amazon.
        executor.execute(new HoustonDynamicStore(houstonGameId, "Amazon", languageCode, monetisationEvents, HoustonDynamicStore.RequestType.Packs));
    }
    
    @Override
    public void getFeedDynamicStore() {
        executor.execute(new HoustonDynamicStore(houstonGameId, "Amazon", languageCode, monetisationEvents, HoustonDynamicStore.RequestType.Feed));
    }
    
    @Override
    public void getActiveSubscriptions() {
        // Like validatePurchase, this passes the username and the lower-case store name at the
        // moment the task is built.
        executor.execute(new HoustonSubscription(applicationUsername, houstonGameId, "amazon", monetisationEvents));
    }

    private enum QueryPurchaseType {All, Pending}

    /**
     * Local codes whose ordinals go to listeners from this class's own paths: SUCCESSFUL 0, FAILED
     * 1, NOT_SUPPORTED 2. The callbacks send ordinals of the SDK status enums instead.
     */
    private enum AmazonRequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }
    
    /**
     * Returns null when the SKU is not cached.
     */
    private AmazonProduct getProductBySku(String productID) {
        AmazonProduct amazonProduct = null;
        if(availableProducts.containsKey(productID)) {
            amazonProduct = availableProducts.get(productID);
        }
        return amazonProduct;
    }
    
    private ArrayList<AmazonProduct> getAvailableProducts() {
        // Copies the values into a new list so that serialising does not iterate the live table.
        return new ArrayList<>(availableProducts.values());
    }
    
    private String ConvertProductsToJsonString(ArrayList<AmazonProduct> products) {
        JSONArray jsonArray = new JSONArray();
        for (AmazonProduct product : products) {
            jsonArray.put(product.toJson());
        }
        return jsonArray.toString();
    }
    
    /**
     * Produces the same JSON array shape as the product conversion, with one element per
     * transaction's toJson.
     */
    private String ConvertTransactionsToJsonString(ArrayList<AmazonTransaction> transactions) {
        JSONArray jsonArray = new JSONArray();
        for (AmazonTransaction transaction : transactions) {
            jsonArray.put(transaction.toJson());
        }
        return jsonArray.toString();
    }
}
