// Stand-in for Amazon's IAP SDK and Appstore: an unpaid sandbox store, like Amazon's App Tester.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.*;

import java.nio.file.*;
import java.util.*;

import org.json.JSONObject;

/**
 * Unlike Amazon's PurchasingService, whose calls return a RequestId and answer later, each call
 * here returns nothing and answers on the caller's thread before returning.
 */
public final class PurchasingService {

    public static final boolean IS_SANDBOX_MODE = true;

    // Only a test's own call may set the store to pay.
    public static boolean paid = false;

    private static final UserData sandboxUser = new UserData("sandbox-user");
    private static final List<Receipt> ownedReceipts = new ArrayList<>();
    private static final Set<Receipt> returnedReceipts = new HashSet<>();
    private static PurchasingListener listener;

    public static void registerListener(Context inContext, PurchasingListener inListener) {
        listener = inListener;
    }

    public static void getUserData() {
        listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, sandboxUser));
    }

    public static void getProductData(Set<String> skus) {
        JSONObject catalogue = readCatalogue();
        Map<String, Product> products = new HashMap<>();
        for (String sku : skus) {
            JSONObject item = catalogue.optJSONObject(sku);
            if (item != null) {
                products.put(sku, new Product(sku, item.optString("price"), item.optString("title"), item.optString("description")));
            }
        }
        listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products));
    }

    public static void purchase(String sku) {
        if (paid && readCatalogue().has(sku)) {
            Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku);
            ownedReceipts.add(receipt);
            listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt, sandboxUser));
        } else {
            listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null, sandboxUser));
        }
    }

    // All owned receipts on reset, else the ones not returned before.
    public static void getPurchaseUpdates(boolean reset) {
        List<Receipt> receipts = new ArrayList<>(ownedReceipts);
        if (!reset) {
            receipts.removeAll(returnedReceipts);
        }
        returnedReceipts.addAll(ownedReceipts);
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts, sandboxUser));
    }

    /**
     * The result is ignored here: any fulfilment drops the receipt, so later purchase updates omit
     * it.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        ownedReceipts.removeIf(receipt -> receipt.getReceiptId().equals(receiptId));
    }

    private static JSONObject readCatalogue() {
        try {
            return new JSONObject(Files.readString(Paths.get(System.getProperty("amazon.sdktester", "stubs/amazon.sdktester.json"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
