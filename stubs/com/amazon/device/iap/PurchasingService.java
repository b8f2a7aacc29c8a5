/*
 * Stand-in for the Amazon In-App Purchasing SDK (a billing service, not rebuilt here). This device
 * has no Amazon Appstore: there is no user, no catalog and no purchase until a test's own call to
 * setAppstore sets them, and a purchase fails unless that call marked its SKU paid. Every request
 * is answered later, on the main looper, through the registered listener, with the RequestId that
 * the request returned. Purchase updates come two receipts a page.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PurchasingService {
    private static final String TAG = "PurchasingService";
    private static final int PAGE_SIZE = 2;
    private static final UserData NO_USER = new UserData(null, null);

    private static PurchasingListener listener;
    private static UserData user;
    private static final Map<String, Product> catalog = new HashMap<String, Product>();
    private static final Set<String> paidSkus = new HashSet<String>();
    private static final List<Receipt> receipts = new ArrayList<Receipt>();
    private static int delivered;

    /** For tests only: what an Appstore on this device would know. */
    public static synchronized void setAppstore(UserData appstoreUser, Collection<Product> products,
            Collection<Receipt> ownedReceipts, Collection<String> paid) {
        user = appstoreUser;
        catalog.clear();
        for (Product product : products) {
            catalog.put(product.getSku(), product);
        }
        receipts.clear();
        receipts.addAll(ownedReceipts);
        paidSkus.clear();
        paidSkus.addAll(paid);
        delivered = 0;
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        final RequestId requestId = new RequestId();
        answer(new Runnable() {
            public void run() {
                listener.onUserDataResponse(new UserDataResponse(requestId,
                        user != null ? UserDataResponse.RequestStatus.SUCCESSFUL : UserDataResponse.RequestStatus.FAILED,
                        user));
            }
        });
        return requestId;
    }

    public static RequestId getProductData(final Set<String> skus) {
        final RequestId requestId = new RequestId();
        answer(new Runnable() {
            public void run() {
                Map<String, Product> found = new HashMap<String, Product>();
                Set<String> unavailable = new HashSet<String>();
                for (String sku : skus) {
                    if (catalog.containsKey(sku)) {
                        found.put(sku, catalog.get(sku));
                    } else {
                        unavailable.add(sku);
                    }
                }
                listener.onProductDataResponse(new ProductDataResponse(requestId,
                        user != null ? ProductDataResponse.RequestStatus.SUCCESSFUL : ProductDataResponse.RequestStatus.FAILED,
                        found, unavailable));
            }
        });
        return requestId;
    }

    public static RequestId purchase(final String sku) {
        final RequestId requestId = new RequestId();
        answer(new Runnable() {
            public void run() {
                Receipt receipt = null;
                // An unknown SKU gets FAILED here, where the Amazon SDK answers INVALID_SKU, and
                // buying an owned entitlement again succeeds here rather than giving
                // ALREADY_PURCHASED.
                if (user != null && paidSkus.contains(sku) && catalog.containsKey(sku)) {
                    receipt = new Receipt(UUID.randomUUID().toString(), sku, catalog.get(sku).getProductType(), new Date(), null);
                    receipts.add(receipt);
                }
                listener.onPurchaseResponse(new PurchaseResponse(requestId,
                        receipt != null ? PurchaseResponse.RequestStatus.SUCCESSFUL : PurchaseResponse.RequestStatus.FAILED,
                        user != null ? user : NO_USER, receipt));
            }
        });
        return requestId;
    }

    /** Pages through the receipts not yet delivered, or all of them again when reset. */
    public static RequestId getPurchaseUpdates(final boolean reset) {
        final RequestId requestId = new RequestId();
        answer(new Runnable() {
            public void run() {
                if (user == null) {
                    listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                            PurchaseUpdatesResponse.RequestStatus.FAILED, NO_USER, new ArrayList<Receipt>(), false));
                    return;
                }
                if (reset) {
                    delivered = 0;
                }
                int end = Math.min(receipts.size(), delivered + PAGE_SIZE);
                List<Receipt> page = new ArrayList<Receipt>(receipts.subList(delivered, end));
                delivered = end;
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, page, end < receipts.size()));
            }
        });
        return requestId;
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        // Only logs here; the Amazon SDK reports the fulfillment result to the Appstore.
        Log.i(TAG, "notifyFulfillment " + receiptId + " " + result);
    }

    private static void answer(final Runnable response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                synchronized (PurchasingService.class) {
                    if (listener != null) {
                        response.run();
                    }
                }
            }
        });
    }
}
