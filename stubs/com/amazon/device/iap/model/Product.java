// Stand-in for Amazon's IAP SDK.
package com.amazon.device.iap.model;

/**
 * Unlike the SDK, this has no product type or icon URL.
 */
public record Product(String getSku, String getPrice, String getTitle, String getDescription) {}
