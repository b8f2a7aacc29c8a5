/*
 * Stand-in for the Amazon In-App Purchasing SDK (see PurchasingService): a catalog entry.
 */
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike Amazon's Product, title, description and price have no getters here; only toJSON exposes
 * them.
 */
public final class Product {
    private final String sku;
    private final ProductType productType;
    private final String title;
    private final String description;
    private final String price;

    public Product(String sku, ProductType productType, String title, String description, String price) {
        this.sku = sku;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("sku", sku).put("productType", productType).put("title", title)
                .put("description", description).put("price", price);
    }
}
