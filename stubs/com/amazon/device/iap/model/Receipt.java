/*
 * Stand-in for the Amazon In-App Purchasing SDK (see PurchasingService): a purchase; one with a
 * cancel date is canceled.
 */
package com.amazon.device.iap.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final Date purchaseDate;
    private final Date cancelDate;

    public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate, Date cancelDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
        this.cancelDate = cancelDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public Date getCancelDate() {
        return cancelDate;
    }

    public boolean isCanceled() {
        return cancelDate != null;
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject().put("receiptId", receiptId).put("sku", sku).put("productType", productType)
                    .put("purchaseDate", purchaseDate != null ? purchaseDate.getTime() : null)
                    .put("cancelDate", cancelDate != null ? cancelDate.getTime() : null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
