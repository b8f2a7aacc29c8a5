/*
 * Immutable pair of Amazon user ID and marketplace, serialised as the user block in every success
 * payload the manager sends to the game.
 */
package com.obnomex.commons.amazon;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonUserIapData {
	private final String amazonUserId;
	private final String amazonMarketplace;
	
	public String getAmazonUserId() { return amazonUserId; }
	public String getAmazonMarketplace() { return amazonMarketplace; }
	
	public AmazonUserIapData(String amazonUserId, String amazonMarketplace) {
		this.amazonUserId = amazonUserId;
		this.amazonMarketplace = amazonMarketplace;
	}
	
	/**
	 * With org.json, putting a null value drops the key, so a null ID or marketplace is left out.
	 */
	public JSONObject toJSON() throws JSONException {
		
		JSONObject json = new JSONObject();
		json.put("userId", amazonUserId);
		json.put("marketplace", amazonMarketplace);
		
		return json;
	}
}
