// Stand-in for Amazon's IAP SDK.
package com.amazon.device.iap.model;

/**
 * The SDK also has NOT_SUPPORTED.
 */
public record UserDataResponse(RequestStatus getRequestStatus, UserData getUserData) {
    public enum RequestStatus {SUCCESSFUL, FAILED}
}
