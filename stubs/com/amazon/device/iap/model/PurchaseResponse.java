// Stand-in for Amazon's IAP SDK.
package com.amazon.device.iap.model;

public record PurchaseResponse(RequestStatus getRequestStatus, Receipt getReceipt, UserData getUserData) {
    /**
     * The SDK has more statuses, such as ALREADY_PURCHASED.
     */
    public enum RequestStatus {SUCCESSFUL, FAILED}
}
