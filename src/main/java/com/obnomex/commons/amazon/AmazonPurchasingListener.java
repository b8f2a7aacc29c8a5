/*
 * Receives the Amazon purchasing service's asynchronous callbacks and forwards each one to the
 * shared AmazonIapManager, which holds the user and receipts and reports to the game. User data
 * and purchase update responses refresh the stored user before any receipts are handled, so the
 * JSON payloads carry the right user. Product data is flattened into a JSON array for the
 * inventory reply, and purchase updates are pulled page by page. Each purchase outcome ends either
 * with a receipt being granted or with a purchaseFailed message.
 */
package com.obnomex.commons.amazon;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AmazonPurchasingListener implements PurchasingListener {

	// log tag
	private static final String TAG = "Unity";
	
	/**
	 * Shared manager that holds all the state; this listener keeps none of its own.
	 */
	private final AmazonIapManager iapManager;

	public AmazonPurchasingListener(AmazonIapManager iapManager) {	
		this.iapManager = iapManager;
	}

	// called after a call to PurchasingService.getUserData()
	// notify IapManager with the amazon marketplace and user ID.
	@Override
	public void onUserDataResponse(final UserDataResponse response) {
		Log.d(TAG, "onGetUserDataResponse: requestId (" + String.valueOf(response.getRequestId()) + ") userIdRequestStatus: "
				+ String.valueOf(response.getRequestStatus()) + ")");

		final UserDataResponse.RequestStatus status = response.getRequestStatus();

		// A status not named in the cases matches nothing in the switch and leaves the stored user
		// unchanged.
		switch (status) {
		case SUCCESSFUL:
			Log.d(TAG, "onUserDataResponse: get user id (" + response.getUserData().getUserId() + ", marketplace (" + response.getUserData().getMarketplace() + ") ");

			iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
			break;

		case FAILED:
		case NOT_SUPPORTED:
			Log.d(TAG, "onUserDataResponse failed, status code is " + status);
			// Clearing the user makes later inventory, purchase and consume replies take their
			// failure path until a lookup succeeds.
			iapManager.setAmazonUserId(null, null);
			break;
		}
	}

	// called after a call to PurchasingService.getProductData()
	// if SUCCESSFUL: notify IapManager with the product data as a JSON list
	// if NOT_SUPPORTED or FAILED: notify IapManager of the failure
	@Override
	public void onProductDataResponse(final ProductDataResponse response) {
		final ProductDataResponse.RequestStatus status = response.getRequestStatus();
		Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");

		switch (status) {
		case SUCCESSFUL:
			Log.d(TAG, "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");

			// Unavailable SKUs are only counted in the log and are not sent to the game.
			final Set<String> unavailableSkus = response.getUnavailableSkus();
			Log.d(TAG, "onProductDataResponse: " + unavailableSkus.size() + " unavailable skus");

			final Map<String, Product> products = response.getProductData();
	
			final JSONArray productsList = new JSONArray();

			// Output order follows the map's value iteration, not the order of the requested SKUs.
			for (final Product product : products.values()) {
				// A null product is kept as a JSON null entry, while a product whose toJSON throws
				// is logged and skipped, so the array can hold fewer entries than the map.
				if (product != null) {

					try {
						final JSONObject json = product.toJSON();
						productsList.put(json);
					} catch (Throwable e) {
						Log.e(TAG, "Product return null.", e);
					}
				} else {
					productsList.put(null);
				}
			}
			// Even on success, a missing user turns this into queryInventoryFailed inside the
			// manager.
			iapManager.queryInventorySucceeded(productsList);
			break;

		case FAILED:
		case NOT_SUPPORTED:
			Log.d(TAG, "onProductDataResponse: failed, should retry request");
			iapManager.queryInventoryFailed("failed, should retry request");
			break;
		}
	}

	// called after a call to PurchasingService.getPurchaseUpdates()
	// notify IapManager with the user id and marketplace, and each received receipt.
	// if there are more receipts to retrieve, request the next batch
	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
		Log.d(TAG, "onPurchaseUpdatesResponse: requestId (" +  String.valueOf(response.getRequestId()) + ") purchaseUpdatesResponseStatus ("
				+ String.valueOf(response.getRequestStatus()) + ") userId (" + response.getUserData().getUserId() + ")");

		final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();

		switch (status) {
		case SUCCESSFUL:
			iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());

			// Each receipt goes through the same grant path as a live purchase, but under
			// pendingPurchaseSucceeded, so the game can tell these apart from purchases reported
			// by onPurchaseResponse.
			for (final Receipt receipt : response.getReceipts()) {	
                iapManager.handleReceipt(response.getRequestId().toString(), receipt, "pendingPurchaseSucceeded");
			}

			if (response.hasMore()) {
				// Passing false continues after the previous page instead of restarting, and the
				// next page arrives back in this method.
				PurchasingService.getPurchaseUpdates(false);
			}
			break;

		// Failed updates are only logged, and the game receives no message.
		case FAILED:
		case NOT_SUPPORTED:
			Log.d(TAG, "onProductDataResponse: failed, should retry request");
			break;
		}
	}

	// called after a purchase request
	// switch according to the request status
	//  if the purchase is a success, handle the receipt
	//  otherwise notify the game that the purchase failed
	@Override
	public void onPurchaseResponse(final PurchaseResponse response) {

		final String requestId = response.getRequestId().toString();
		// User data is read before the status switch so it can appear in the log line.
		final String userId = response.getUserData().getUserId();
		final PurchaseResponse.RequestStatus status = response.getRequestStatus();
		
		Log.d(TAG, "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");

		String errorMessage;
		
		// Every non-successful status reaches the game as purchaseFailed, so only the message text
		// tells FAILED, NOT_SUPPORTED, INVALID_SKU and ALREADY_PURCHASED apart.
		switch (status) {
		case SUCCESSFUL:
			final Receipt receipt = response.getReceipt();			

			Log.d(TAG, "onPurchaseResponse: receipt json:" + String.valueOf(receipt.toJSON()));
			
			iapManager.handleReceipt(response.getRequestId().toString(), receipt, "purchaseSucceeded");
			break;

		case FAILED:
		case NOT_SUPPORTED:
			errorMessage = "onPurchaseResponse: failed so remove purchase request from local storage";
			
			Log.d(TAG, errorMessage);
			iapManager.notifyGame("purchaseFailed", errorMessage);
			break;
			
		case INVALID_SKU:
			errorMessage = "onPurchaseResponse: invalid SKU! '" + response.getReceipt().getSku() + "' onProductDataResponse should have disabled buy button already.";
			
			Log.d(TAG, errorMessage);
			iapManager.notifyGame("purchaseFailed", errorMessage);
			break;
			
		// An item that is already owned is reported as a failed purchase, and no receipt is stored
		// for it.
		case ALREADY_PURCHASED:
			errorMessage = "onPurchaseResponse: already purchased, you should verify the subscription purchase on your side and make sure the purchase was granted to customer";

			Log.i(TAG, errorMessage);
			iapManager.notifyGame("purchaseFailed", errorMessage);
			break;
		}
	}
}
