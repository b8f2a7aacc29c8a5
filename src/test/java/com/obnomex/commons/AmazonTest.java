/*
 * Checks the Amazon purchase bridge end to end. Each test first sets up the PurchasingService with
 * a user, the two-product catalog, existing receipts and the skus that count as paid. It then
 * launches the player activity and calls AmazonActivityProxy the way the game would. The JSON or
 * text that arrives as AmazonIABManager messages is read back through UnityMessages.
 */
package com.obnomex.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AmazonTest {
    private static final UserData USER = new UserData("amzn1.user", "US");
    private static final List<Product> CATALOG = Arrays.asList(
            new Product("gems", ProductType.CONSUMABLE, "Gems", "A bag of gems", "$1.99"),
            new Product("barn", ProductType.ENTITLED, "Barn", "A bigger barn", "$4.99"));

    /**
     * The appstore is set before the activity is built, because startup already reads the
     * receipts; the restore test depends on that order.
     */
    private static void launchWith(UserData user, List<Receipt> receipts, String... paid) {
        PurchasingService.setAppstore(user, CATALOG, receipts, Arrays.asList(paid));
        Robolectric.buildActivity(ObnomexPlayerProxyActivity.class).setup();
    }

    /**
     * Returns the payloads of every AmazonIABManager message for one method, in the order sent,
     * with the prefix removed; for example, "AmazonIABManager purchaseFailed x" gives "x". The
     * trailing space in the prefix keeps longer method names that share the start from matching.
     */
    private static List<String> amazon(String method) {
        List<String> found = new ArrayList<String>();
        for (String message : UnityMessages.sent()) {
            if (message.startsWith("AmazonIABManager " + method + " ")) {
                found.add(message.substring(("AmazonIABManager " + method + " ").length()));
            }
        }
        return found;
    }

    @Test
    public void inventoryListsTheKnownProductsAndTheUser() throws Exception {
        launchWith(USER, Collections.<Receipt>emptyList());
        // Three skus go in, but only one product comes out: the duplicate "gems" collapses and
        // "unknown" is dropped because it is not in the catalog.
        AmazonActivityProxy.queryInventory(new Object[] {"gems", "unknown", "gems"});
        JSONObject inventory = new JSONObject(UnityMessages.last("AmazonIABManager queryInventorySucceeded"));
        assertEquals(1, inventory.getJSONArray("products").length());
        assertEquals("gems", inventory.getJSONArray("products").getJSONObject(0).getString("sku"));
        assertEquals("amzn1.user", inventory.getJSONObject("user").getString("userId"));
        assertEquals("US", inventory.getJSONObject("user").getString("marketplace"));
    }

    @Test
    public void withoutAnAppstoreTheInventoryFails() {
        // With no user, the inventory query fails with a message that asks for a retry.
        launchWith(null, Collections.<Receipt>emptyList());
        AmazonActivityProxy.queryInventory(new Object[] {"gems"});
        assertEquals("failed, should retry request", UnityMessages.last("AmazonIABManager queryInventoryFailed"));
    }

    @Test
    public void purchaseIsUnpaidByDefault() {
        launchWith(USER, Collections.<Receipt>emptyList());
        // "gems" was not passed as paid, so the purchase ends in exactly one purchaseFailed and no
        // purchaseSucceeded.
        AmazonActivityProxy.purchaseProduct("gems");
        assertEquals(1, amazon("purchaseFailed").size());
        assertTrue(amazon("purchaseSucceeded").isEmpty());
    }

    @Test
    public void paidPurchaseIsConsumed() throws Exception {
        launchWith(USER, Collections.<Receipt>emptyList(), "gems");
        AmazonActivityProxy.purchaseProduct("gems");
        JSONObject purchase = new JSONObject(UnityMessages.last("AmazonIABManager purchaseSucceeded"));
        assertEquals("gems", purchase.getJSONObject("receipt").getString("sku"));
        assertEquals("CONSUMABLE", purchase.getJSONObject("receipt").getString("itemType"));
        assertEquals("amzn1.user", purchase.getJSONObject("user").getString("userId"));
        String receiptId = purchase.getJSONObject("receipt").getString("receiptId");

        // The receipt id is upper-cased here, yet the consume succeeds and reports the original
        // id, so the lookup ignores case. The fulfillment log, however, carries the id as it was
        // given.
        AmazonActivityProxy.consumeProduct(receiptId.toUpperCase());
        JSONObject consumed = new JSONObject(UnityMessages.last("AmazonIABManager consumePurchaseSucceeded"));
        assertEquals(receiptId, consumed.getJSONObject("receipt").getString("receiptId"));
        assertTrue(ShadowLog.getLogsForTag("PurchasingService").get(0).msg.equals("notifyFulfillment " + receiptId.toUpperCase() + " FULFILLED"));

        // An id that matches no receipt fails with the not-found-on-map message.
        AmazonActivityProxy.consumeProduct("unknown");
        assertEquals("Failed to consume Product. Receipt not found on map.",
                UnityMessages.last("AmazonIABManager consumePurchaseFailed"));
    }

    @Test
    public void resumeRestoresEveryPageOfReceipts() throws Exception {
        Date bought = new Date(1000);
        // r1 and r2 have no cancel date, so they are restored; r3 has a cancel date of 2000 ms, so
        // it is reported as expired or canceled instead.
        launchWith(USER, Arrays.asList(
                new Receipt("r1", "gems", ProductType.CONSUMABLE, bought, null),
                new Receipt("r2", "barn", ProductType.ENTITLED, bought, null),
                new Receipt("r3", "gems", ProductType.CONSUMABLE, bought, new Date(2000))));
        UnityMessages.sent();
        List<String> restored = amazon("pendingPurchaseSucceeded");
        assertEquals(2, restored.size());
        assertEquals("r1", new JSONObject(restored.get(0)).getJSONObject("receipt").getString("receiptId"));
        JSONObject second = new JSONObject(restored.get(1)).getJSONObject("receipt");
        assertEquals("r2", second.getString("receiptId"));
        // The purchase date is sent as epoch milliseconds, so Date(1000) arrives as 1000.
        assertEquals(1000, second.getLong("purchaseDate"));
        assertEquals("the receipt 'r3' was expired or canceled", UnityMessages.last("AmazonIABManager purchaseFailed"));
        // A receipt restored at launch can be consumed by its id, just like one from a fresh
        // purchase.
        AmazonActivityProxy.consumeProduct("r2");
        assertEquals(1, amazon("consumePurchaseSucceeded").size());
    }
}
