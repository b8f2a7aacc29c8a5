/*
 * Stand-in for the Amazon In-App Purchasing SDK (see PurchasingService).
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
