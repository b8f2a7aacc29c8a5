/*
 * Keeps the current Amazon user and the receipts granted in this session, and turns inventory,
 * purchase and consume results into JSON strings sent to a Unity game object. The purchasing
 * listener calls setAmazonUserId, the queryInventory methods and handleReceipt, and the game later
 * calls consumeProduct with a receipt ID that handleReceipt has already stored. Every success
 * payload embeds the user block, so setAmazonUserId must first have run with a non-null ID, or the
 * success path throws and falls into its failure message.
 */
package com.obnomex.commons.amazon;

import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonIapManager {

	// log tag
	private static final String TAG = "Unity";
	
	/**
	 * Null until a successful user lookup, and set back to null when a lookup fails.
	 */
	private AmazonUserIapData userIapData;
	/**
	 * Receipts accepted by handleReceipt, in arrival order, searched later by consumeProduct.
	 */
	private List<Receipt> receipts = new ArrayList<Receipt>();
	
	public AmazonIapManager() {
		
	}
	
	public void setAmazonUserId(String newAmazonUserId, String newAmazonMarketplace) {

		if (newAmazonUserId == null) {
			if (userIapData != null) {
				userIapData = null;
			}
		} else {
			// Data is replaced only when the user ID changes, so a repeat call with the same ID
			// but another marketplace keeps the old marketplace.
			if (userIapData == null || !newAmazonUserId.equals(userIapData.getAmazonUserId())) {
				userIapData = new AmazonUserIapData(newAmazonUserId, newAmazonMarketplace);
			}
		}
	}
	
	
	public void queryInventorySucceeded(JSONArray productsList) {
		
		// Any exception, including a missing user, becomes a queryInventoryFailed message carrying
		// the exception text.
		try {
			JSONObject result = new JSONObject();
			result.put("products", productsList);
			result.put("user", userIapData.toJSON());

			String resultString = result.toString();
			
			notifyGame("queryInventorySucceeded", resultString);
			
		} catch (Throwable e) {
			String errorMessage = "Query Inventory cannot be completed, ERROR= " + e.getMessage();
			
			Log.e(TAG, errorMessage);

			queryInventoryFailed(errorMessage);
		}
	}
	
	public void queryInventoryFailed(String error) {
		
		notifyGame("queryInventoryFailed", error);
	}
	
	public void handleReceipt(String requestId, Receipt receipt, String successMethodName) {
		Log.d(TAG, "handleReceipt(), requestId=" + requestId);

		try {
			if (receipt.isCanceled()) {
				// expired or canceled receipts are reported to the game as a failed purchase
				
				notifyGame("purchaseFailed", "the receipt '" + receipt.getReceiptId() + "' was expired or canceled");
				
			} else {
				// The receipt is valid so we grant the item
	                
				Log.d(TAG, "grant Purchase, receipt=" + receipt.toString());

				// The receipt is stored before the JSON is built, so consumeProduct can still find
				// it even if building the reply fails and the game is told purchaseFailed.
				receipts.add(receipt);

				JSONObject result = new JSONObject();
				result.put("receipt", toJSON(receipt));
				result.put("user", userIapData.toJSON());
					
				String resultString = result.toString();
						
				// The caller picks the success method, for example purchaseSucceeded for a live
				// purchase or pendingPurchaseSucceeded for one delivered by purchase updates.
				notifyGame(successMethodName, resultString);
			}
		} catch (Throwable e) {
			String errorMessage = "Purchase cannot be completed, ERROR= " + e.getMessage();
			
			Log.e(TAG, errorMessage);			
			notifyGame("purchaseFailed", errorMessage);
		}
	}
	
	public void consumeProduct(String receiptId) {

		try {
			// get the receipt data
			Receipt receipt = getReceiptById(receiptId);
			if (receipt != null) {
				// tell Amazon the purchase has been fulfilled
				PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED); 
				
				// Fulfillment is sent to Amazon before the reply is built, so an exception from
				// here on reaches the game as consumePurchaseFailed while the fulfillment stands.
				JSONObject result = new JSONObject();
				result.put("receipt", toJSON(receipt));				
				result.put("user", userIapData.toJSON());
					
				String resultString = result.toString();
						
				notifyGame("consumePurchaseSucceeded", resultString);

			} else {
				String errorMessage = "Failed to consume Product. Receipt not found on map.";
				Log.e(TAG, errorMessage);
				
				notifyGame("consumePurchaseFailed", errorMessage);
			}
			
		} catch (Throwable e) {
			
			String errorMessage = "Failed to consume Product, with error " + e.getMessage();

			Log.e(TAG, errorMessage);
			
			notifyGame("consumePurchaseFailed", errorMessage);

		}
	}
	
	public AmazonUserIapData getUserIapData() {
		return userIapData;
	}
	
	/**
	 * Dates are written as epoch milliseconds from Date.getTime(). A missing purchase or cancel
	 * date leaves its key out, and the cancel date is exported under endDate.
	 */
	private JSONObject toJSON(Receipt receipt) throws JSONException {
		
		JSONObject json = new JSONObject();
		
		json.put("receiptId", receipt.getReceiptId());
		json.put("sku", receipt.getSku());
		json.put("itemType", receipt.getProductType());
		
		if (receipt.getPurchaseDate() != null) {
			json.put("purchaseDate", receipt.getPurchaseDate().getTime());
		}
		
		if (receipt.getCancelDate() != null) {
			json.put("endDate", receipt.getCancelDate().getTime());
		}
		
		return json;
	}
	
	/**
	 * Linear scan that compares IDs without regard to case and returns the first match. A null ID
	 * matches nothing, since equalsIgnoreCase(null) is false.
	 */
	private Receipt getReceiptById(String receiptId) {
		
		Receipt receipt = null;
		
		for (Iterator<Receipt> iterator = receipts.iterator(); iterator.hasNext();) {
			receipt = iterator.next();
			if (receipt.getReceiptId().equalsIgnoreCase(receiptId)) {
				return receipt;
			}
		}
		return null;
	}
	
	/**
	 * Calls the given method on the Unity object named AmazonIABManager, passing the string
	 * argument.
	 */
	public void notifyGame(String methoName, String args) {
		
		Log.e(TAG, "notifyGame() methoName=" + methoName + ", args=" + args);
		
		// notify Unity
		UnityPlayer.UnitySendMessage("AmazonIABManager", methoName, args);		
	}
}
