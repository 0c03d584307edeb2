// Stand-in for Amazon's IAP SDK.
package com.amazon.device.iap.model;

import java.util.List;

/**
 * Unlike the SDK, this has no hasMore() paging.
 */
public record PurchaseUpdatesResponse(RequestStatus getRequestStatus, List<Receipt> getReceipts, UserData getUserData) {
    public enum RequestStatus {SUCCESSFUL, FAILED}
}
