/*
 * Static bridge through which Unity drives Amazon in-app purchasing. onCreate builds the shared
 * AmazonIapManager and registers a listener wrapping it with PurchasingService, so the
 * product-data, purchase, user-data and purchase-update requests made here report back through
 * that listener. consumeProduct goes to the manager directly. onResume refreshes user and purchase
 * state each time the activity returns.
 */
package com.obnomex.commons;

import android.os.Bundle;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;
import com.unity3d.player.UnityPlayer;
import com.obnomex.commons.amazon.AmazonIapManager;
import com.obnomex.commons.amazon.AmazonPurchasingListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AmazonActivityProxy {
    private static final String TAG = "Unity";
    private static AmazonIapManager iapManager;

    public static void onCreate(Bundle bundle) {
        // Replaced on every call, and consumeProduct uses whichever manager was made last, so
        // onCreate must run before consumeProduct.
        iapManager = new AmazonIapManager();
        AmazonPurchasingListener purchasingListener = new AmazonPurchasingListener(iapManager);

        Log.d(TAG, "onCreate: registering PurchasingListener");
        // Responses to the PurchasingService requests below arrive through this listener, bound to
        // the current Unity activity.
        PurchasingService.registerListener(UnityPlayer.currentActivity, purchasingListener);
    }

    public static void queryInventory(Object[] skuArray) {
        Log.d(TAG, "in queryInventory with Object[] parameter. Converting to Set<String> now.");

        // Each element must be a String or the copy into String[] throws ArrayStoreException;
        // duplicates collapse in the set, so {"a","a","b"} asks for two SKUs.
        final String[] skus = Arrays.asList(skuArray).toArray(new String[skuArray.length]);
        final Set<String> productSet = new HashSet<String>(Arrays.asList(skus));

        Log.d(TAG, "in queryInventory, Call PurchasingService.getProductData()");
        PurchasingService.getProductData(productSet);
    }

    public static void purchaseProduct(String sku) {
        Log.d(TAG, "purchaseProduct(),  sku=" + sku);
        RequestId requestId = PurchasingService.purchase(sku);
        Log.d(TAG, "purchaseProduct(), sku=" + sku + ", requestId=" + requestId.toString());
    }

    public static void consumeProduct(String receiptId) {
        Log.d(TAG, "consumeProduct(),  receiptId=" + receiptId);
        iapManager.consumeProduct(receiptId);
    }

    public static void onResume() {
        Log.d(TAG, "onResume: call getUserData");
        PurchasingService.getUserData();
        Log.d(TAG, "onResume: getPurchaseUpdates");
        // Passing false asks only for changes since the previous request rather than the full
        // purchase history.
        PurchasingService.getPurchaseUpdates(false);
    }

    public static void onPause() {
        ;// do nothing
    }


}
