/*
 * Exercises the in-app purchase sequence of RalnevanBillingLifecycle against a fake PlayStore and
 * a local PlatformServer. A purchase goes from the store flow, to posting its receipt to the
 * server, to consuming it and reporting a PurchasedItem. Each step publishes a "status code"
 * result that the tests wait for by index. The lifecycle is a singleton, so setUp ends any
 * leftover sequence and swaps in a fresh observer before each test. Other tests stop the server or
 * make a consume fail to check the retry dialog, orphan recovery and consume retry paths.
 */
package com.ralnevan.android.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.testing.Sdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import billing.ConsumeRetryTask;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private PlatformServer server;
    private RalnevanBillingLifecycle lifecycle;
    private final List<String> results = new ArrayList<>();
    private final List<PurchasedItem> items = new ArrayList<>();

    /**
     * Each step depends on the previous one: the product must exist in the fake store, and the
     * server must be up, before the signed-in start.
     */
    @Before
    public void setUp() throws Exception {
        Sdk.reset();
        PlayStore.clear();
        // The price is in micro units: 120000000 / 1,000,000 gives the 120.0 JPY that the reported
        // PurchasedItem carries.
        PlayStore.addProduct("coin100", 120000000L, "JPY");
        server = PlatformServer.start();
        Sdk.startSignedIn(server, "device-aki");
        Ralnevan.setInAppBillingListener(items::add);
        lifecycle = RalnevanBillingLifecycle.getInstance();
        // The lifecycle is shared across tests, so any sequence a previous test left open is ended
        // here; without this, canStartSequence below could stay false.
        lifecycle.finishSequence();
        // Removes the previous test's observer, which would otherwise keep adding to that test's
        // results list.
        lifecycle.billingResultPublisher.deleteObservers();
        lifecycle.billingResultPublisher.addObserver(new RalnevanBillingResult.ResultListener() {
            @Override
            public void onResult(RalnevanBillingResult result) {
                results.add(result.status + " " + result.resultCode);
            }
        });
        Sdk.await(lifecycle::canStartSequence);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the next published result. */
    private String nextResult() {
        // Snapshotting the size first means a result published before this call is never mistaken
        // for the awaited one.
        int seen = results.size();
        Sdk.await(() -> results.size() > seen);
        return results.get(seen);
    }

    private String purchase(String sku, String price) {
        int seen = results.size();
        lifecycle.purchaseItem("flow-1", sku, price);
        Sdk.await(() -> results.size() > seen);
        return results.get(seen);
    }

    /**
     * The query answers through a callback, so this blocks until it has been called once and
     * returns that purchase list.
     */
    private List<Purchase> owned() {
        List<List<Purchase>> answer = new ArrayList<>();
        lifecycle.getBillingClient().queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> answer.add(purchases));
        Sdk.await(() -> !answer.isEmpty());
        return answer.get(0);
    }

    private AlertDialog retryDialog() {
        Sdk.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aPaidPurchaseIsPostedConsumedAndReported() throws Exception {
        // Without this the store flow is not paid and ends as "CANCELLED 1", as the next test
        // shows.
        PlayStore.setNextFlowPaid();
        assertEquals("SUCCEED 0", purchase("coin100", "120"));
        // The server keys receipts by order id, which is why the reported item's orderId is
        // compared with the map key below.
        JSONObject receipt = server.receipts.values().iterator().next();
        assertEquals("1001", receipt.getString("user_id"));
        assertEquals("app-1", receipt.getString("app_id"));
        // Empty because the purchase was consumed after the receipt was accepted.
        assertTrue(owned().isEmpty());
        PurchasedItem item = items.get(0);
        assertEquals("coin100", item.productId);
        assertEquals(120.0, item.price, 0);
        assertEquals("JPY", item.currency);
        assertEquals(server.receipts.keySet().iterator().next(), item.orderId);
    }

    @Test
    public void anUnpaidFlowIsCancelled() {
        assertEquals("CANCELLED 1", purchase("coin100", "120"));
        assertTrue(server.receipts.isEmpty());
    }

    @Test
    public void purchasesThatCannotGoOnAreRefused() {
        // A price that differs from the store's 120, or that is not a number at all, gets the same
        // refusal code; an unknown SKU gets a different one.
        assertEquals("FAILED -1031", purchase("coin100", "100"));
        assertEquals("FAILED -1031", purchase("coin100", "abc"));
        assertEquals("FAILED -10012", purchase("coin999", "120"));

        // The second flow starts while the first is still running. Only one further result
        // arrives, leaving four in total, so the second is refused with the toast checked below
        // instead of publishing a result.
        lifecycle.purchaseItem("flow-2", "coin100", "120");
        lifecycle.purchaseItem("flow-3", "coin100", "120");
        assertEquals("CANCELLED 1", nextResult());
        assertEquals(4, results.size());
        assertEquals("\u73fe\u5728\u8cfc\u5165\u3067\u304d\u307e\u305b\u3093\u3002\u3057\u3070\u3089\u304f\u3057\u3066\u304b\u3089\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002",
                ShadowToast.getTextOfLatestToast());
    }

    /** Owns a paid purchase whose receipt found the server down and whose retry was cancelled. */
    private int ownAnUnsentPurchase() {
        // The port is kept so the test can restart a server where the SDK already sends its
        // requests.
        int port = server.port();
        server.stop();
        PlayStore.setNextFlowPaid();
        lifecycle.purchaseItem("flow-1", "coin100", "120");
        // The receipt post fails with the server down, so a retry dialog appears; pressing the
        // negative button ends the sequence as failed while the purchase stays owned and
        // unconsumed.
        retryDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("FAILED -1008", nextResult());
        return port;
    }

    @Test
    public void anUnreachableServerAsksToRetryAndTheRetrySucceeds() throws Exception {
        int port = server.port();
        server.stop();
        PlayStore.setNextFlowPaid();
        lifecycle.purchaseItem("flow-1", "coin100", "120");
        AlertDialog dialog = retryDialog();
        // Restarting the server before pressing retry lets the second post succeed.
        server = PlatformServer.start(port);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("SUCCEED 0", nextResult());
        assertEquals(1, server.receipts.size());
    }

    @Test
    public void aCancelledRetryFailsAndTheOrphanedPurchaseIsRecoveredLater() throws Exception {
        int port = ownAnUnsentPurchase();
        // Still owned because its receipt was never accepted and so it was never consumed.
        assertEquals(1, owned().size());

        server = PlatformServer.start(port);
        // Recovery posts the owned purchase's receipt, consumes it and reports the item just as a
        // normal purchase does.
        lifecycle.checkOrphanedReceipt();
        assertEquals("SUCCEED 0", nextResult());
        assertEquals(1, server.receipts.size());
        assertTrue(owned().isEmpty());
        PurchasedItem item = items.get(0);
        assertEquals("coin100 120.0 JPY", item.productId + " " + item.price + " " + item.currency);
    }

    @Test
    public void aRetryDialogWithNoActivityInFrontEndsTheRecoveryAsFailed() {
        ownAnUnsentPurchase();
        // Creating and destroying an activity leaves none in front. Since the server is still
        // down, recovery needs the retry dialog, cannot show it, and is expected to fail with
        // -1023.
        Robolectric.buildActivity(Activity.class).setup().destroy();
        lifecycle.checkOrphanedReceipt();
        assertEquals("FAILED -1023", nextResult());
    }

    @Test
    public void checkOrphanedReceiptWithNothingOwnedSucceeds() {
        // With no owned purchases there is nothing to post, yet the check still publishes a
        // success.
        lifecycle.checkOrphanedReceipt();
        assertEquals("SUCCEED 0", nextResult());
        assertTrue(server.receipts.isEmpty());
    }

    @Test
    public void aFailedConsumeIsRetriedAndTheSameOrderIsAlreadyProcessed() throws Exception {
        PlayStore.setNextFlowPaid();
        // The receipt post succeeds but the consume fails, so the purchase stays owned and a
        // consume retry executor is set up.
        PlayStore.setNextConsumeFails();
        assertEquals("SUCCEED 0", purchase("coin100", "120"));
        assertNotNull(lifecycle.retryExecutor);
        String token = owned().get(0).getPurchaseToken();

        PlayStore.setNextConsumeFails();
        // The server already holds this order, so recovery answers "ALREADY_PROCESSED 200". The
        // forced consume failure keeps the purchase owned.
        lifecycle.checkOrphanedReceipt();
        assertEquals("ALREADY_PROCESSED 200", nextResult());
        assertEquals(1, owned().size());

        // Running the retry task directly with the stored token consumes the purchase without
        // waiting on the executor.
        new ConsumeRetryTask(lifecycle, token).run();
        Sdk.await(() -> owned().isEmpty());
    }
}
