/*
 * Runs a Google Play in-app purchase from the price check through to posting the receipt to the
 * server and consuming the purchase, and keeps the billing client connected, all from one
 * process-wide singleton. A purchase is a chain of named steps that share a single flag.
 * purchaseItem queries SKU details, and a matching price launches the billing flow.
 * onPurchasesUpdated validates the returned purchase, sendReceipt posts it on a background thread,
 * and consumePurchase consumes it. Each step is entered with startSequence and left with
 * exitSequence under the same name, so a second purchase cannot begin while one is in flight. Each
 * outcome that publishes a result goes through billingFailed, billingCancelled,
 * billingAlreadyProcessed or billingSucceed.
 */
package com.ralnevan.android.iab;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.ServiceLocator;
import com.ralnevan.android.SdkSession;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.lang.SDKException;

import billing.PurchaseQueryListener;
import billing.RetryDialogListener;
import billing.ProgressDialogHelper;
import billing.PurchaseData;
import billing.BillingTracker;
import billing.ConsumeRetryTask;
import billing.ProgressTimeoutTask;

import platform.AlertDialogHelper;
import platform.AlertDialogRunnable;
import platform.PaymentServerConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import util.DebugLog;
import util.VersionInfo;

import common.MessageBuilder;
import common.TraceLog;
import common.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class acts as both the purchase-update listener and the connection-state listener for every
 * BillingClient it builds, so all Play callbacks for the flow arrive on this object.
 */
public class RalnevanBillingLifecycle extends ActivityStorage.FrontActivityListener implements PurchasesUpdatedListener, BillingClientStateListener {
    private static final String TAG = "RalnevanBillingLifecycle";

    /**
     * Declared volatile so that the double-checked locking in createInstance hands a fully
     * constructed object to other threads.
     */
    public volatile static RalnevanBillingLifecycle instance = null;
    /**
     * connectBillingClient replaces this whenever the current client is null or not ready. Other
     * methods read it directly, and most of them check for null and readiness before use.
     */
    public BillingClient billingClient;
    
    /** Storage for the product being purchased and its unit price */
    public static class CachedProduct {
        public String sku;
        public Double price;
        public String currency;
        
        public CachedProduct(String sku, Double price, String currency) {
            this.sku = sku;
            this.price = price;
            this.currency = currency;
        }
    }
    /**
     * The same object is reused for every purchase. querySkuDetails fills it with the verified
     * SKU, price and currency. onPurchasesUpdated compares against it and copies price and
     * currency into the receipt. resetPendingProduct blanks it again.
     */
    public final CachedProduct pendingProduct = new CachedProduct("", 0.0, "");
    
    /** Current Activity is required to launch billing flow */
    public Activity currentActivity = null;

    public int retryCount = 0;
    
    /** Represents to in payment sequence or not */
    public boolean sequenceActive = false;
    
    /** Set the current sequence name */
    public String sequenceName = "";
    
    /** Used for launch backend tasks */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    /** Used for scheduling consume retries */
    public ScheduledExecutorService retryExecutor;
    
    /** Used for launch reconnect billing service tasks */
    public final ScheduledExecutorService reconnectExecutor = Executors.newSingleThreadScheduledExecutor();

    /** Publishes billing results to the external caller */
    public RalnevanBillingResult.ResultNotifier billingResultPublisher = new RalnevanBillingResult.ResultNotifier();
    
    /** Used for showing progress dialog */
    public final ProgressDialogHelper uiHelper = new ProgressDialogHelper();

    /** Private Constructor */
    private RalnevanBillingLifecycle() {}

    /**
     * Connects the billing client unless it is already ready.
     */
    public final void connectBillingClient(Context context) {
        // A ready client is reused, so a change of front activity does not tear down a connection
        // that is still open.
        if ((billingClient != null) && billingClient.isReady()) {
            Log.i(TAG, "the billing client connection is still alive, skip reconnecting.");
        } else {
            // A new client is built with this object as its purchase listener. Enabling pending
            // purchases lets Play return PENDING purchases, which onPurchasesUpdated reports as a
            // failure code.
            billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
            // A freshly built client is normally not connected yet, so startConnection runs here.
            // Its outcome arrives later in onBillingSetupFinished or onBillingServiceDisconnected.
            if (!billingClient.isReady()) {
                billingClient.startConnection(this);
            } else {
                DebugLog.log(TAG,"BillingClient is still connected!");
            }
        }
    }

    /**
     * Ralnevan main process:
     * 1. Query IAB SKUDetails to check if it is exist in IAB product list and unitPrices are matched.
     * 2. Launch the billing flow.
     */
    public void purchaseItem(final String externalFlowId, String productId, String unitPrice) {
        // The caller's flow id becomes the shared tracking id, so every later BillingTracker event
        // for this purchase is tagged with it.
        BillingTracker.trackingId = externalFlowId;
        final SdkSession session = SdkSession.getInstance();
        String version = android.os.Build.VERSION.RELEASE;
        // A colon-joined description of device, client and SDK, sent with the start event. It is
        // URL-encoded below, and if encoding throws, the empty string is sent instead.
        String deviceInfo = android.os.Build.DEVICE + ":" + session.clientName + ":" + android.os.Build.CPU_ABI + ":" + version + ":" + session.clientVersion + ":" + VersionInfo.getSdkVersion();
        String encodedDeviceInfo = "";

        try {
            encodedDeviceInfo = URLEncoder.encode(deviceInfo, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {}
        BillingTracker.track(BillingTracker.trackingId, "01:IabStarted", encodedDeviceInfo);

        // If a sequence is active or the client is not connected, the user sees an unavailable
        // message and no billing result is published.
        if (this.canStartSequence()) {
            double dUnitPrice;
            try {
                // The server's unit price must parse as a double. querySkuDetails later compares
                // it for exact equality with the Play price in whole units, so "120" matches a
                // product priced at 120,000,000 micros.
                dUnitPrice = Double.parseDouble(unitPrice);
            } catch (NumberFormatException e) {
                BillingTracker.track(BillingTracker.trackingId, "01-1:IabStartedFailed", "Can not parse Ralnevan unitPrice String to double.");
                billingFailed(RalnevanBillingResultCode.ERR_WRONG_RALNEVAN_PRODUCT_PRICE);
                return;
            }
            try {
                // This step name must match the one given to exitSequence in the SKU-details
                // callback. Otherwise the flag stays set and later purchases are refused.
                this.startSequence("IAB Normal Purchase Step 1: Query SkuDetails");
                this.querySkuDetails(productId, dUnitPrice);
            } catch (RalnevanBillingException e) {
                Log.e(TAG, e.message);
                // startSequence throws only while another sequence is active. The active sequence
                // is cleared here before the failure is reported.
                this.finishSequence();
                this.billingFailed(RalnevanBillingResultCode.ERR_ENTER_QUERY_SKU_DETAILS_SEQUENCE);
            }
        } else {
            uiHelper.showUnavailable();
        }
    }

    /**
     * Check unconsumed purchases to detect purchases didn't be notified to Ralnevan's sever by some reason.
     */
    public void checkOrphanedReceipt() {
        // A recovery path for purchases that Play still holds as unconsumed. It runs under its own
        // named sequence, so it cannot overlap a normal purchase.
        if (this.canStartSequence()) {
            try {
                this.startSequence("IAB Pending Purchase Step 1: Query Pending Purchases");
                // The query is submitted to the same single-thread executor as receipt posts, so
                // it runs after any post already queued there.
                backgroundExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.log(TAG, "launching Consume unconsumed item flow");
                        // Results go to PurchaseQueryListener, which is given this lifecycle so it
                        // can continue the handling.
                        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchaseQueryListener(RalnevanBillingLifecycle.this));
                    }
                });
            } catch (RalnevanBillingException e) {
                Log.e(TAG, e.message);
                // The sequence could not be claimed because another one holds the flag.
                // billingFailed publishes the error and clears the flag.
                this.billingFailed(RalnevanBillingResultCode.ERR_GET_PURCHASES_MUTEX);
            } catch (Exception e) {
                //backgroundExecutor.submit() may throw a RuntimeException.
                this.billingFailed(RalnevanBillingResultCode.ERR_GET_PURCHASES_RUN_ASYNC_TASK_QUEUE);
            }
        } else {
            uiHelper.showUnavailable();
        }
    }

    /**
     * Get current BillingClient object.
     *
     * @return BillingClient object used by Billing Library
     */
    public BillingClient getBillingClient() {
        // A missing singleton only triggers a warning with a stack trace. The field is returned
        // either way and may be null.
        if (instance == null) {
            Log.w(TAG, "RalnevanBillingLifecycle's instance is not created yet.", new IllegalStateException());
        }

        return billingClient;
    }

    /**
     * Create the only singleton instance.
     *
     * @return Object of RalnevanBillingLifecycle
     */
    public static RalnevanBillingLifecycle createInstance() {
        // Double-checked locking. The unlocked check avoids synchronizing once the instance
        // exists, and the locked check stops two racing threads from both constructing one.
        if (instance == null) {
            synchronized (RalnevanBillingLifecycle.class) {
                if ( instance == null ) {
                    instance = new RalnevanBillingLifecycle();
                }
            }
        }
        return instance;
    }

    /**
     * Get the only singleton instance.
     *
     * @return Object of RalnevanBillingLifecycle
     */
    public static RalnevanBillingLifecycle getInstance() {
        // This does not create the instance. Callers that arrive before createInstance get null
        // and a logged stack trace.
        if (instance == null) {
            Log.w(TAG, "RalnevanBillingLifecycle's instance is not created yet.", new IllegalStateException());
        }

        return instance;
    }

    /**
     * Called when the front activity changes, try to reconnecting billing service.
     *
     * @param activity current activity
     */
    @Override
    public void onFrontActivityChanged(Activity activity) {
        // Each time a new activity comes to the front, the client is reconnected with it as the
        // context.
        super.onFrontActivityChanged(activity);

        DebugLog.log(TAG, "BillingLifecycle onFrontActivityChanged event triggered.");
        // connectBillingClient skips the rebuild when the existing client is ready, so frequent
        // activity switches do not create new clients.
        connectBillingClient(activity);
    }

    /**
     * Callback function of billing service disconnecting.
     */
    @Override
    public void onBillingServiceDisconnected() {
        // The reconnect is not attempted inside this callback. It is scheduled one second later on
        // a dedicated single-thread scheduler.
        DebugLog.log(TAG, "Billing client disconnected, try to reconnecting...");
        try {
            reconnectExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    DebugLog.log(TAG, "Start reconnecting billing client...");
                    // Uses whichever activity is in front when the task runs, one second later,
                    // not the one that was current at disconnection.
                    connectBillingClient(ActivityStorage.getInstance().getCurrentActivity());
                }
            }, 1, TimeUnit.SECONDS);

        } catch (Exception e) {
            // schedule can throw, for example if the executor has been shut down. The failure is
            // only logged and no reconnect is attempted.
            DebugLog.log(TAG, "Something unexpected with scheduledExecutorServiceForBillingClientReconnection, catch the exception and do nothing.");
        }
    }

    /**
     * Callback function of billing service setup finished
     *
     * @param billingResult used for identifying the connection status and getting debug info.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Only logs. A failed setup is not retried here, so canStartSequence keeps refusing
        // purchases until a later reconnect succeeds.
        DebugLog.log(TAG, "Billing client setup finished, ResponseCode: " + billingResult.getResponseCode() +
                ". Details: " + billingResult.getDebugMessage());
    }

    /**
     * Query product details from Google Play, to ensure that the Product is set in Google Play Console.
     *
     * @param sku product id which will be queried
     * @param unitPrice ralnevan server's input
     */
    public final void querySkuDetails(final String sku, final double unitPrice) {
        // The client is checked again because it may have disconnected after purchaseItem's check.
        // Each failure goes through billingFailed, which publishes the code and releases step 1.
        BillingTracker.track("02:querySkuDetails");
        if (billingClient == null) {
            Log.w(TAG, "calling querySkuDetailsAsync failed due to null BillingClient");
            this.billingFailed(RalnevanBillingResultCode.ERR_BILLING_CLIENT_NULL);
            return;
        } else if (!billingClient.isReady()) {
            Log.w(TAG, "calling querySkuDetailsAsync failed due to BillingClient is not really");
            this.billingFailed(RalnevanBillingResultCode.ERR_BILLING_CLIENT_NOT_READY);
            return;
        }

        // Only the one requested SKU is queried, as a one-time in-app product.
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        // The progress dialog stays up until the response arrives, and the callback dismisses it
        // first.
        uiHelper.show("商品情報\n取得中です...", null);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList) {

                BillingTracker.track("02-1:querySkuDetailsResponseReceived");
                // Step 1 is left before any branch. Each outcome below either claims step 2 or
                // ends in billingFailed.
                exitSequence("IAB Normal Purchase Step 1: Query SkuDetails");
                uiHelper.dismiss();
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // Handle failure to query the product details
                    Log.e(TAG, "querySkuDetails failed");
                    String details = billingResult.getDebugMessage();
                    BillingTracker.track(BillingTracker.trackingId, "02-2:querySkuDetailsFailed", details);
                    billingFailed(RalnevanBillingResultCode.ERR_QUERY_SKU_DETAILS_GOOGLE_RETURNS_ERROR);
                } else {
                    boolean skuCheck = false;
                    // With an OK response, the list is scanned for the exact requested SKU. The
                    // first match alone decides the outcome and returns.
                    for (SkuDetails currentSkuDetails : skuDetailsList) {
                        if (sku.equals(currentSkuDetails.getSku())) {
                            skuCheck = true;
                            //Check if the unitPrice is matched
                            double currentPrice = currentSkuDetails.getOriginalPriceAmountMicros() / 1000000;
                            if (currentPrice == unitPrice) {
                                // Cached so that onPurchasesUpdated can check the returned
                                // purchase's SKU and attach the verified price and currency to the
                                // receipt.
                                pendingProduct.sku = sku;
                                pendingProduct.price = currentPrice;
                                pendingProduct.currency = currentSkuDetails.getPriceCurrencyCode();
                                BillingTracker.track("02-4:querySkuDetailsSucceed");
                                try {
                                    // Step 1 was already exited above, so claiming step 2 normally
                                    // succeeds. A failure here means something else took the flag
                                    // in between.
                                    startSequence("IAB Normal Purchase Step 2: Launch Billing");
                                    // launchBillingFlow returns immediately. The outcome of the
                                    // Play purchase screen arrives later in onPurchasesUpdated.
                                    launchBillingFlow(RalnevanBillingLifecycle.this, currentSkuDetails);
                                } catch (RalnevanBillingException e) {
                                    Log.e(TAG, e.message);
                                    billingFailed(RalnevanBillingResultCode.ERR_ENTER_LAUNCH_BILLING_SEQUENCE);
                                }
                                return;
                            } else {
                                BillingTracker.track(BillingTracker.trackingId, "02-6:querySkuDetailsFailed", "unitPrices are different.");
                                billingFailed(RalnevanBillingResultCode.ERR_WRONG_RALNEVAN_PRODUCT_PRICE);
                                return;
                            }
                        }
                    }

                    // Reached when Play answered OK but no entry carried the requested SKU, for
                    // example when it returned an empty list.
                    if (!skuCheck) {
                        BillingTracker.track("02-5:querySkuDetailsFailed");
                        billingFailed(RalnevanBillingResultCode.ERR_QUERY_SKU_DETAILS_NO_MATCHING_SKU_FOUND);
                    }
                }
            }
        });
    }

    /**
     * Launch Google Play Billing library activity.
     */
    public static void launchBillingFlow(RalnevanBillingLifecycle lifecycle, SkuDetails skuDetails) {
        // Static, but it works only through the lifecycle it is given, whose client, failure
        // reporting and activity field are used.
        BillingTracker.track("03:launchBillingFlow");
        if (lifecycle.billingClient == null) {
            Log.w(TAG, "calling launchBillingFlow failed due to null BillingClient");
            lifecycle.billingFailed(RalnevanBillingResultCode.ERR_BILLING_CLIENT_NULL);
            return;
        } else if (!lifecycle.billingClient.isReady()) {
            Log.w(TAG, "calling launchBillingFlow failed due to BillingClient is not really");
            lifecycle.billingFailed(RalnevanBillingResultCode.ERR_BILLING_CLIENT_NOT_READY);
            return;
        }

        BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
        flowParams.setSkuDetails(skuDetails);
        UserSession userSession = UserSession.current;
        if (userSession != null) {
            String profileIdForExternalTransactionId = userSession.userId;
            if (!profileIdForExternalTransactionId.isEmpty()) {
                flowParams.setObfuscatedAccountId(profileIdForExternalTransactionId);
            }
        }
        BillingFlowParams billingFlowParams = flowParams.build();
        // The front activity is stored so that sendReceipt and the network retry dialog can use
        // it. Every terminal result method sets it back to null.
        lifecycle.currentActivity = ActivityStorage.getInstance().getCurrentActivity();
        // The returned BillingResult is not checked. The purchase outcome is handled only through
        // onPurchasesUpdated.
        lifecycle.billingClient.launchBillingFlow(lifecycle.currentActivity, billingFlowParams);
    }

    /**
     * Callback function of Google Play Billing Flow Activity finished.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // Leaving step 2 by name clears the flag only when step 2 is the active sequence. An
        // update that arrives during another step leaves that step in place.
        BillingTracker.track("03-1:launchBillingFlowResponseReceived");
        this.exitSequence("IAB Normal Purchase Step 2: Launch Billing");
        try {
            // If another sequence is still active because the exit above was skipped, this update
            // is dropped without publishing any result.
            this.startSequence("IAB Normal Purchase Step 3: Purchase Updated");
        } catch (RalnevanBillingException e) {
            Log.i(TAG, "Since the former IAB is still in progress, ignore it.");
            return;
        }
        // An OK response with a null list does not enter this branch. It falls to the final else
        // and is reported through billingFailed with Play's OK code as the failure code.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Only the first purchase in the list is handled
            Iterator<Purchase> iterator = purchases.iterator();
            if (iterator.hasNext()) {
                Purchase purchase = iterator.next();
                BillingTracker.track("03-2:launchBillingFlowSucceed");
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ) {
                    BillingTracker.track("04:handlePurchase");
                    PurchaseData purchaseData = new PurchaseData(purchase);
                    // The server verifies the signed data against its signature, so a purchase
                    // missing either one is rejected as an invalid receipt before anything is
                    // posted.
                    if (!purchaseData.hasSignature()) {
                        Log.e(TAG, "BUG: either signedData or signature is null.");
                        BillingTracker.track(BillingTracker.trackingId, "04-1:handlePurchaseFailed", "IAB returned null purchaseData or dataSignature");
                        this.billingFailed(RalnevanBillingResultCode.ERR_INVALID_RECEIPT);
                    } else if (purchaseData.productId.equals(pendingProduct.sku)) { //check the sku is correct
                        // A Play purchase carries no price, so the verified price and currency
                        // from the SKU check are copied in for the app listener.
                        purchaseData.price = pendingProduct.price;
                        purchaseData.currency = pendingProduct.currency;
                        // Step 3 must be released before step 4 is claimed, because startSequence
                        // throws while any sequence is active.
                        exitSequence("IAB Normal Purchase Step 3: Purchase Updated");
                        try {
                            startSequence("IAB Normal Purchase Step 4: Coin Purchase");
                            BillingTracker.track("04-3:handlePurchaseSucceed");
                            this.sendReceipt(purchaseData);
                        } catch (RalnevanBillingException e) {
                            Log.e(TAG, e.message);
                            this.billingFailed(RalnevanBillingResultCode.ERR_ENTER_COIN_PURCHASE_SEQUENCE);
                        }
                    } else {
                        Log.e(TAG, "BUG: Purchase.productId is not euqal to cached productId.");
                        BillingTracker.track(BillingTracker.trackingId, "04-2:handlePurchaseFailed", "Purchase.productId is not euqal to cached productId.");
                        this.billingFailed(RalnevanBillingResultCode.ERR_INVALID_CACHED_PRODUCTID);
                    }
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    BillingTracker.track("04-4:handlePendingPurchaseTransaction");
                    // Handle pending transaction -> end the progress bar and notify the result.
                    this.billingFailed(RalnevanBillingResultCode.ERR_PENDING_PURCHASE_TRANSACTION_NEED_TO_BE_COMPLETED);
                } else {
                    BillingTracker.track("04-5:handleUnspecifiedStatePurchase");
                    // Handle purchase in unspecified state -> end the progress bar and notify
                    // the result.
                    this.billingFailed(RalnevanBillingResultCode.ERR_RECEIVED_UNSPECIFIED_STATE_PURCHASE);
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            DebugLog.log(TAG, "Purchase canceled");
            BillingTracker.track(BillingTracker.trackingId, "03-3:launchBillingFlowCancelled", "Purchase canceled");
            // A user cancellation is published with CANCELLED status and Play's response code, not
            // as a failure.
            this.billingCancelled(BillingClient.BillingResponseCode.USER_CANCELED, "Purchase canceled");
        } else {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append("Purchase failed. Result code: ")
                    .append(billingResult.getResponseCode())
                    .append(". Response: ")
                    .append(billingResult.getDebugMessage());
            Log.e(TAG, sBuilder.toString());
            BillingTracker.track(BillingTracker.trackingId, "03-4:launchBillingFlowFailed", sBuilder.toString());
            // Play's own response code is passed through as the failure code, so callers can
            // receive Play codes as well as the SDK's own result codes.
            this.billingFailed(billingResult.getResponseCode());
        }
    }

    /**
     * A single-slot lock over the whole purchase chain. Entering records the name that
     * exitSequence must later match. A second call before exit throws
     * ERR_RALNEVAN_IN_OTHER_SEQUENCE and leaves the current name as it is.
     */
    public final void startSequence(String newSequenceName) throws RalnevanBillingException {
        if (!sequenceActive) {
            sequenceName = newSequenceName;
            sequenceActive = true;
            DebugLog.log(TAG, "Starting " + newSequenceName + " sequence.");
        } else {
            Log.e(TAG, "Can't start " + newSequenceName + " sequence because " + sequenceName + " is in progress.");
            throw new RalnevanBillingException(RalnevanBillingResultCode.ERR_RALNEVAN_IN_OTHER_SEQUENCE, "Cannot enter into " + newSequenceName + " sequence.");
        }

    }

    /**
     * A read-only precheck. Unlike startSequence it does not claim the slot, so callers still call
     * startSequence afterwards. It tests in order: an active sequence, a null client, a client
     * that is not ready, then the connection state.
     */
    public final boolean canStartSequence() {
        if (sequenceActive) {
            Log.w(TAG, "Can't start purchase sequence because " + sequenceName + " is in progress.");
            return false;
        } else if (billingClient == null) {
            Log.w(TAG, "billing service unbound now..");
            return false;
        } else if (!billingClient.isReady()) {
            Log.w(TAG, "BillingClient is not ready.");
            return false;
        } else if (billingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTED) {
            Log.w(TAG, "BillingClient is not connected.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Passing null exits whatever is active. A given name must equal the active name exactly;
     * otherwise it only warns and leaves the flag set, so a late callback from an old step cannot
     * release a newer one.
     */
    public final void exitSequence(String sequenceToExit) {
        if (sequenceToExit == null) {
            DebugLog.log(TAG, "Exit from any sequence.");
        } else {
            DebugLog.log(TAG, "Exit from " + sequenceToExit + ".");
            if (!sequenceToExit.equals(sequenceName)) {
                Log.w(TAG, "Unexpected operation.  Expected:" + sequenceToExit + ", Now:" + sequenceName + ". Skip exiting from sequence.");
                return;
            }
        }

        // The name is reset to the literal text "null", not to a null reference, so the equals
        // check above keeps working and never matches a real step name.
        sequenceName = "null";
        sequenceActive = false;
    }

    /**
     * Shows the sending progress and posts the receipt to the Ralnevan server in the background.
     *
     * @param purchaseData object stored the informations used for posting
     */
    public void sendReceipt(final PurchaseData purchaseData) {
        // The debug log includes the full signed data and signature of the purchase.
        DebugLog.log(TAG, MessageBuilder.start("launching virtual currency purchase flow: ").
                append(purchaseData.signedData).append(" : ").append(purchaseData.signature).toString());
        BillingTracker.track("05:sendIabReceipt");
        Activity activity = currentActivity;
        // The progress dialog is tied to the activity only when that activity is the dashboard
        // activity. In every other case, including no activity, null is passed to the helper.
        if (activity != null && activity instanceof RalnevanDashboardActivity) {
            uiHelper.show("購入データを\n送信中です...", activity);
        } else {
            uiHelper.show("購入データを\n送信中です...", null);
        }
        try {
            // The network post must not run on the calling thread. The single-thread executor runs
            // posts one at a time in submission order.
            backgroundExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    postReceipt(RalnevanBillingLifecycle.this, purchaseData);
                }
            });
        } catch (Exception ex) {
            // Reached when the executor rejects the task. billingFailed dismisses the dialog and
            // releases step 4.
            BillingTracker.track("05-1:sendIabReceiptFailed");
            billingFailed(RalnevanBillingResultCode.ERR_FAILED_TO_RUN_ASYNC_TASK_QUEUE);
        }
    }

    /**
     * Posts the receipt to the Ralnevan server and handles the result:
     * 1. Posted successfully -> consume the purchase.
     * 2. Already processed -> consume the purchase.
     * 3. Network error -> ask the user to retry.
     * 4. Any other result -> billing failed.
     */
    public static void postReceipt(RalnevanBillingLifecycle lifecycle, PurchaseData purchaseData) {
        // Runs on the background executor. App id and user id are read from the sessions at
        // posting time, not when the purchase started.
        final SdkSession session = SdkSession.getInstance();
        String appId = session.appId;
        UserSession userSession = UserSession.current;
        String userId = userSession.userId;

        //Make http request signed data.
        String postText;
        // The request body holds a fixed method tag, app id, user id, signed data and signature. A
        // "type" field of "4" is added only when the session requires a billing type.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "google_play_billing_library");
            jsonObject.put("app_id", appId);
            jsonObject.put("user_id", userId);
            jsonObject.put("signed_data", purchaseData.signedData);
            jsonObject.put("signature", purchaseData.signature);
            if (SdkSession.isBillingTypeRequired()) {
                jsonObject.put("type", "4");
            }
            postText = jsonObject.toString();
        } catch (JSONException ex) {
            Log.e("RalnevanBillingRepository", "json serialize error:", ex);
            // A null body marks a serialization failure for the branch below.
            postText = null;
        }

        RalnevanBillingResult internalBillingResult;
        // If the body could not be built, the server is never contacted and the result is reported
        // as a server verification failure.
        if (postText == null) {
            String errorMsg = MessageBuilder.start("failed to generate http request post body").append(purchaseData.toString()).toString();
            BillingTracker.track(BillingTracker.trackingId, "05-2:sendIabReceiptFailed", errorMsg);
            internalBillingResult = new RalnevanBillingResult(RalnevanBillingResult.Status.FAILED, RalnevanBillingResultCode.ERR_RALNEVAN_SERVER_VERIFY_RECEIPT);
        } else {
            TraceLog.log("Http request body is ", postText, "RalnevanBillingRepository");
            try {
                // ServerConfig.getInstance throwing SDKException means the SDK is not set up. The
                // outer catch turns that into ERR_SDK_NOT_INITIALIZED.
                String receiptUrl = ((PaymentServerConfig)ServerConfig.getInstance()).iabReceiptUrl;
                try {
                    // The server's reply is parsed into a result whose resultCode drives the
                    // switch below.
                    internalBillingResult = BillingHttpClient.parseResult(BillingHttpClient.post(receiptUrl, postText));
                } catch (IOException ioe) {
                    Log.e("RalnevanBillingRepository", "doSendRequest error", ioe);
                    BillingTracker.track(BillingTracker.trackingId, "05-11:sendIabReceiptFailed", "Network error on HttpClient.sendRequest");
                    // A network error becomes ERR_RALNEVAN_BAD_RESPONSE, the code that opens the
                    // retry dialog below.
                    internalBillingResult = new RalnevanBillingResult(RalnevanBillingResult.Status.FAILED, RalnevanBillingResultCode.ERR_RALNEVAN_BAD_RESPONSE, "Network error on HttpClient.sendRequest");
                }
            } catch (SDKException e) {
                Log.e("RalnevanBillingRepository", "SDK is not initialize yet", e);
                BillingTracker.track(BillingTracker.trackingId, "05-3:sendIabReceiptFailed", "Failed to get the currency purchase API");
                internalBillingResult = new RalnevanBillingResult(RalnevanBillingResult.Status.FAILED, RalnevanBillingResultCode.ERR_SDK_NOT_INITIALIZED, "Failed to get the Iab API URL.");
            }
        }
        // The dialog and step 4 are released for every outcome before branching, so both the retry
        // dialog and consumption start with a clear sequence.
        lifecycle.uiHelper.dismiss();
        lifecycle.exitSequence("IAB Normal Purchase Step 4: Coin Purchase");
        // This becomes consumePurchase's shouldConsume flag: true reports already processed, false
        // reports success. For example, EX_ALREADY_PROCESSED_NOT_FINISH keeps it true and ends in
        // billingAlreadyProcessed, while EX_OK_NOT_FINISH sets it false and ends in
        // billingSucceed.
        boolean isPostSuccess = true;
        int resultCode = internalBillingResult.resultCode;
        switch (resultCode) {
            // The server already holds this receipt, so the purchase is still consumed, with the
            // already-processed reporting.
            case RalnevanBillingResultCode.EX_ALREADY_PROCESSED_NOT_FINISH:
                break;
            // The server accepted the receipt. A non-daemon timer runs ProgressTimeoutTask on the
            // dialog helper 5000 ms later while consumption continues.
            case RalnevanBillingResultCode.EX_OK_NOT_FINISH:
                // Run the helper's timeout task after 5 seconds
                new Timer(false).schedule(new ProgressTimeoutTask(lifecycle.uiHelper), 5000);
                isPostSuccess = false;
                break;
            // On a network failure nothing is consumed. The user chooses retry or cancel in a
            // dialog, and the listener gets the helper, purchase, code and activity to act on that
            // choice.
            case RalnevanBillingResultCode.ERR_RALNEVAN_BAD_RESPONSE:
                Activity activity = lifecycle.currentActivity;
                BillingTracker.track("05-12:sendIabReceiptShowRetryDialog");
                RetryDialogListener retryListener = new RetryDialogListener(lifecycle.uiHelper, purchaseData, resultCode, activity);
                try {
                    AlertDialogHelper dialogHelper = ServiceLocator.getDialogHelper();
                    // With no activity the helper shows the dialog directly. Otherwise the dialog
                    // is posted to that activity's UI thread, because this method runs on the
                    // background executor.
                    if (activity == null) {
                        dialogHelper.showConfirmDialog("ネットワークエラー",
                                "購入データが送信\nできませんでした。\n\nネットワーク接続を確認して\n再試行してください。",
                                "再試行", "キャンセル", retryListener);
                    } else {
                        activity.runOnUiThread(new AlertDialogRunnable(dialogHelper, activity, "ネットワークエラー",
                                "購入データが送信\nできませんでした。\n\nネットワーク接続を確認して\n再試行してください。",
                                "再試行", "キャンセル", retryListener));
                    }
                } catch (SDKException e) {
                    Log.w("RalnevanBillingUiUtils", "could not show retry-confirmation-dialog.", e);
                    // Failure is reported through the singleton rather than the passed lifecycle.
                    getInstance().billingFailed(RalnevanBillingResultCode.ERR_FAILED_TO_SHOW_RETRY_DIALOG);
                }
                return;
            default:
                // Any other server code ends the purchase as a failure without consuming it, so
                // the purchase stays unconsumed with Play.
                lifecycle.billingFailed(RalnevanBillingResultCode.ERR_LAUNCH_COIN_PURCHASE_FLOW_2);
                return;
        }

        try {
            // Step 5 is released inside the consume callback, not here.
            lifecycle.startSequence("IAB Normal Purchase Step 5: Consume");
            lifecycle.consumePurchase(isPostSuccess, purchaseData);
        } catch (RalnevanBillingException e) {
            Log.e(TAG, e.message + "\nDesc: " + e);
            lifecycle.billingFailed(RalnevanBillingResultCode.ERR_LAUNCH_COIN_PURCHASE_FLOW_1);
        }
    }

    /**
     * Consumes the purchase and reports the result.
     * If consuming fails, a consume retry is scheduled.
     */
    public final void consumePurchase(final boolean shouldConsume, final PurchaseData purchaseData) {
        // Consuming lets the same one-time product be bought again. The result arrives
        // asynchronously in the listener below.
        BillingTracker.track("06:consumePurchase");
        // A "productId(token)" label used only in log messages.
        final String pending = purchaseData.productId + "(" + purchaseData.purchaseToken + ")";

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseData.purchaseToken)
                .build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult,
                                          String purchaseToken) {

                BillingTracker.track("06-1:consumePurchaseResponseReceived");
                // Step 5 is released before any result is published.
                exitSequence("IAB Normal Purchase Step 5: Consume");
                // The two branches differ in the status published: ALREADY_PROCESSED when the flag
                // is true, SUCCEED when it is false. A failed consume changes only the result code
                // and starts background retries.
                if (shouldConsume) {
                    int unityPurchaseResult;
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        DebugLog.log(TAG, MessageBuilder.start("Successfully consumed ").append(pending).toString());
                        BillingTracker.track("06-2:consumeAlreadyProcessedPurchaseSucceed");
                        unityPurchaseResult = RalnevanBillingResultCode.EX_ALREADY_PROCESSED_AND_CONSUMED;
                    } else {
                        Log.e(TAG, MessageBuilder.start("Error consuming ").append(pending).append(". ").append(billingResult.getDebugMessage()).toString());
                        String details = billingResult.getDebugMessage();
                        BillingTracker.track(BillingTracker.trackingId, "06-3:consumeAlreadyProcessedPurchaseFailed", details);
                        unityPurchaseResult = RalnevanBillingResultCode.EX_ALREADY_PROCESSED;
                        // The server already has this receipt, so a consume failure still ends as
                        // already processed, with code EX_ALREADY_PROCESSED. The token keeps being
                        // retried in the background.
                        scheduleConsumeRetry(RalnevanBillingLifecycle.this, purchaseData.purchaseToken);
                    }
                    billingAlreadyProcessed(unityPurchaseResult);
                } else {
                    int unityPurchaseResult;
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        DebugLog.log(TAG, MessageBuilder.start("Successfully consumed ").append(pending).toString());
                        BillingTracker.track("06-4:consumePurchaseSucceed");
                        unityPurchaseResult = RalnevanBillingResultCode.EX_OK_AND_CONSUMED;
                    } else {
                        Log.e(TAG, MessageBuilder.start("Error consuming ").append(pending).append(". ").append(billingResult.getDebugMessage()).toString());
                        String details = billingResult.getDebugMessage();
                        BillingTracker.track(BillingTracker.trackingId, "06-5:consumePurchaseFailed", details);
                        unityPurchaseResult = RalnevanBillingResultCode.EX_OK_BUT_CONSUME_FAILED;
                        // The server accepted the receipt, so a consume failure still counts as
                        // success, with code EX_OK_BUT_CONSUME_FAILED, while the token is retried
                        // in the background.
                        scheduleConsumeRetry(RalnevanBillingLifecycle.this, purchaseData.purchaseToken);
                    }
                    // The purchase data is passed along so the app listener can receive product,
                    // price, currency, order id and purchase time.
                    billingSucceed(unityPurchaseResult, purchaseData);
                }
            }
        });
    }

    public static void scheduleConsumeRetry(RalnevanBillingLifecycle lifecycle, String token) {
        // The executor is created lazily on the first failed consume and then shared by all later
        // retries.
        if (lifecycle.retryExecutor == null) {
            lifecycle.retryExecutor = Executors.newSingleThreadScheduledExecutor();
        }

        //schedule retry consuming every 60 seconds, starting 60 seconds later
        try {
            // Each call adds another periodic task. The first run is 60 seconds later, and each
            // following run starts 60 seconds after the previous one ends.
            lifecycle.retryExecutor.scheduleWithFixedDelay(new ConsumeRetryTask(lifecycle, token),
                    60, 60, TimeUnit.SECONDS);
        } catch (Exception e) {
            // If scheduling is rejected, this is only logged and no retry task exists for that
            // token.
            DebugLog.log(TAG, "Failed to execute retry consume task.");
        }
    }

    /**
     * Blanking the cached product means a later purchase update cannot match it, because no real
     * product id equals the empty string.
     */
    public void resetPendingProduct() {
        this.pendingProduct.sku = "";
        this.pendingProduct.price = 0.0;
        this.pendingProduct.currency = "";
    }

    /**
     * Unlike exitSequence with a name, this always clears the flag. It warns only when a sequence
     * was actually active.
     */
    public final void finishSequence() {
        if (sequenceActive) {
            Log.w(TAG, MessageBuilder.start("Force exit from ").append(sequenceName).append(" sequence.").toString());
        }
        this.exitSequence(null);
    }

    /**
     * All four terminal methods share one order: dismiss the dialog, drop the activity, track
     * "09:IabFinished", publish the result, then reset the product and release the sequence.
     */
    public void billingCancelled(int responseCode, String debugString) {
        DebugLog.log(TAG, "onPurchaseFinished: " + responseCode + ", " + debugString);
        uiHelper.dismiss();
        this.currentActivity = null;
        // The tracker receives the Play response code and the debug text joined by a comma.
        String info = responseCode + ", " + debugString;
        BillingTracker.track(BillingTracker.trackingId, "09:IabFinished", info);
        billingResultPublisher.publish(new RalnevanBillingResult(RalnevanBillingResult.Status.CANCELLED, responseCode, debugString));
        this.resetPendingProduct();
        this.finishSequence();
    }

    /**
     * Publishes FAILED with only the code. The code may be one of the SDK's result codes or a Play
     * response code passed through by onPurchasesUpdated.
     */
    public void billingFailed(int responseCode) {
        DebugLog.log(TAG, "onPurchaseFinished: " + responseCode);
        uiHelper.dismiss();
        this.currentActivity = null;
        String code = Integer.toString(responseCode);
        BillingTracker.track(BillingTracker.trackingId, "09:IabFinished", code);
        billingResultPublisher.publish(new RalnevanBillingResult(RalnevanBillingResult.Status.FAILED, responseCode));
        this.resetPendingProduct();
        this.finishSequence();
    }

    /**
     * Used when the server reported the receipt as already processed. The code tells whether the
     * consume that followed succeeded.
     */
    public void billingAlreadyProcessed(int responseCode) {
        DebugLog.log(TAG, "onPurchaseFinished: " + responseCode);
        uiHelper.dismiss();
        this.currentActivity = null;
        String code = Integer.toString(responseCode);
        BillingTracker.track(BillingTracker.trackingId, "09:IabFinished", code);
        billingResultPublisher.publish(new RalnevanBillingResult(RalnevanBillingResult.Status.ALREADY_PROCESSED, responseCode));
        this.resetPendingProduct();
        this.finishSequence();
    }

    /**
     * The SUCCEED result is published with a fixed code of 0. The responseCode that separates
     * consumed from consume-failed reaches only the log and the tracker.
     */
    public void billingSucceed(int responseCode, PurchaseData purchaseData) {
        uiHelper.dismiss();
        this.currentActivity = null;
        DebugLog.log(TAG, "onPurchaseFinished: " + responseCode);
        String code = Integer.toString(responseCode);
        BillingTracker.track(BillingTracker.trackingId, "09:IabFinished", code);
        billingResultPublisher.publish(new RalnevanBillingResult(RalnevanBillingResult.Status.SUCCEED, 0));
        
        SdkSession session = SdkSession.getInstance();
        Ralnevan.InAppBillingListener listener;
        // The listener is read under the session's lock, and the callback then runs outside it.
        synchronized (session) {
            listener = session.inAppBillingListener;
        }
        // The app listener gets a PurchasedItem built from the receipt. Its price and currency
        // come from the values cached during the SKU check.
        if (listener != null && purchaseData != null) {
            PurchasedItem item = new PurchasedItem(purchaseData.productId, purchaseData.price, purchaseData.currency, purchaseData.orderId, purchaseData.purchaseTime);
            listener.onPurchaseSucceeded(item);
            this.resetPendingProduct();
            this.finishSequence();
        }
    }
}
