// Stand-in for Amazon's IAP SDK.
package com.amazon.device.iap.model;

import java.util.Map;

/**
 * The SDK also has NOT_SUPPORTED.
 */
public record ProductDataResponse(RequestStatus getRequestStatus, Map<String, Product> getProductData) {
    public enum RequestStatus {SUCCESSFUL, FAILED}
}
