/*
 * Stand-in for the Amazon In-App Purchasing SDK (see PurchasingService): a request's unique id.
 */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
