/*
 * Checks AmazonBillingService end to end against the stub Amazon store and a local stub Houston
 * server. Each test gets a fresh service, initialised for game 7 and given an inventory query. It
 * then makes calls and checks callback lines in arrival order, from a queue fed by
 * AmazonBillingExample's printing proxy.
 */
package com.calranor.orion.monetisationcore;

import static org.junit.Assert.*;

import android.app.Activity;

import com.amazon.device.iap.PurchasingService;
import com.calranor.houston.HoustonServer;
import com.calranor.orion.monetisationcore.billing.AmazonBillingService;

import java.util.List;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingServiceTest {

    /**
     * The queue is thread-safe, so callbacks added from any thread can be polled by the test
     * thread.
     */
    private final BlockingQueue<String> callbacks = new LinkedBlockingQueue<>();
    /**
     * The service is new for each test, but the stub store keeps receipts in static fields, so
     * purchases from earlier tests stay owned.
     */
    private final AmazonBillingService service = new AmazonBillingService(AmazonBillingExample.events(callbacks::add));
    private String inventory;

    @Before
    public void setUp() throws Exception {
        // This also undoes the port-1 address that the last test sets, since houstonUrl is static
        // and shared.
        Utils.houstonUrl = HoustonServer.start();
        service.initialise(Robolectric.buildActivity(Activity.class).setup().get(), 7, "en");
        expect("OnInitialisedListener [0, SUCCESSFUL, ]");
        service.queryInventory(List.of("orion.gems100", "orion.unknown"));
        inventory = expect("OnInventoryReceivedListener [0, SUCCESSFUL, [{");
    }

    // The next callback, within five seconds.
    private String expect(String prefix) throws InterruptedException {
        // A timeout gives null, which String.valueOf turns into "null", so the assertion fails
        // with that message rather than a NullPointerException.
        String callback = String.valueOf(callbacks.poll(5, TimeUnit.SECONDS));
        assertTrue(callback, callback.startsWith(prefix));
        return callback;
    }

    private String buy(String sku) throws InterruptedException {
        // The stub reads paid during purchaseProduct, so the store pays for this purchase only and
        // is unpaid again for later calls.
        PurchasingService.paid = true;
        service.purchaseProduct(sku);
        PurchasingService.paid = false;
        return expect("OnProductPurchasedListener [");
    }

    private String buyTransactionId() throws InterruptedException {
        // Pulls the transactionId value out of the purchase JSON; if the pattern does not match,
        // replaceAll returns the whole callback line.
        return buy("orion.gems100").replaceAll(".*\"transactionId\":\"([^\"]*).*", "$1");
    }

    @Test
    public void purchaseProductNeedsAPayingStoreAndAProductThatQueryInventoryListed() throws Exception {
        assertTrue(inventory.contains("\"price\":\"0.99\"") && !inventory.contains("orion.unknown"));
        service.purchaseProduct("orion.gems100");
        expect("OnProductPurchasedListener [1, FAILED, ]");
        // Even when the store pays, a sku absent from the inventory is expected to fail.
        assertEquals("OnProductPurchasedListener [1, FAILED, ]", buy("orion.gems550"));
    }

    @Test
    public void queryPurchasesListsAPurchaseEveryTimeAndPendingOnlyOnce() throws Exception {
        String transactionId = buyTransactionId();
        service.queryPendingPurchases();
        assertTrue(expect("OnPendingPurchasesListener [0").contains(transactionId));
        service.queryPendingPurchases();
        // A second pending query no longer lists a receipt it has already reported, while
        // queryPurchases still does.
        assertFalse(expect("OnPendingPurchasesListener [0").contains(transactionId));
        service.queryPurchases();
        assertTrue(expect("OnPurchasesListener [0").contains(transactionId));
    }

    @Test
    public void consumeAndAcknowledgeFinishABoughtTransactionOnce() throws Exception {
        String transactionId = buyTransactionId();
        service.consumePurchase(transactionId);
        expect("OnProductConsumedListener [0, SUCCESSFUL, " + transactionId + ", {");
        service.queryPurchases();
        assertFalse(expect("OnPurchasesListener [0").contains(transactionId));
        service.consumePurchase(transactionId);
        // A second consume fails with an empty transaction id and empty JSON.
        expect("OnProductConsumedListener [1, FAILED, , ]");
        service.acknowledgePurchase(transactionId);
        // Acknowledging a consumed purchase fails, while acknowledging a fresh one succeeds.
        expect("OnTransactionFinishedListener [1, FAILED, ]");
        service.acknowledgePurchase(buyTransactionId());
        expect("OnTransactionFinishedListener [0, SUCCESSFUL, {");
    }

    @Test
    public void queryPurchaseHistoryIsNotSupported() throws Exception {
        service.queryPurchaseHistory();
        expect("OnPurchaseHistoryListener [2, NOT_SUPPORTED, ]");
    }

    @Test
    public void houstonRepliesReachTheirOwnCallbacksAndNoServerGivesMinusOne() throws Exception {
        // The signature here is sandbox-user, so both transaction id and signature are non-empty
        // and the stub server answers valid true.
        service.validatePurchase("orion.gems100", "transaction-1", "sandbox-user", "USD");
        service.getProductsDynamicStore();
        service.getFeedDynamicStore();
        service.setApplicationUsername("player-1");
        service.getActiveSubscriptions();
        // Replies are expected in the order the calls were made.
        assertTrue(expect("OnValidatePurchaseListener [200").contains("\"valid\":true"));
        assertTrue(expect("OnProductsDynamicStoreListener [200").contains("best value"));
        assertTrue(expect("OnFeedDynamicStoreListener [200").contains("winter-sale"));
        assertTrue(expect("OnActiveSubscriptionsListener [200").contains("orion.vip"));
        // The test expects nothing to answer on port 1, so PostJson's exception path reports -1.
        Utils.houstonUrl = "http://localhost:1";
        service.getActiveSubscriptions();
        expect("OnActiveSubscriptionsListener [-1, ");
    }
}
