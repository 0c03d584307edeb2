/*
 * Pairs an Amazon receipt with its user and renders them as transactionId, productId and userId;
 * Map.of throws on any null.
 */
package com.calranor.orion.monetisationcore.transaction;

import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.Map;

import org.json.JSONObject;

public record AmazonTransaction(Receipt receipt, UserData userData) {

    public JSONObject toJson() {
        return new JSONObject(Map.of("transactionId", receipt.getReceiptId(), "productId", receipt.getSku(), "userId", userData.getUserId()));
    }
}
