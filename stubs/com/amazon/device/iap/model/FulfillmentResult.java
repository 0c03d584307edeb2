// Stand-in for Amazon's IAP SDK.
package com.amazon.device.iap.model;

/**
 * The SDK also has UNAVAILABLE.
 */
public enum FulfillmentResult {FULFILLED}
