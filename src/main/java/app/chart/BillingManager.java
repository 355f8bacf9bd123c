/*
 * Keeps track of whether the ad-removal product is owned and starts its purchase. Connecting runs
 * a chain: setup success queries purchase history, the history callback queries owned purchases,
 * and purchaseListener sets adRemoved, stores it under "p_p" in the "Prefs" preferences and
 * refreshes the ads on the UI thread. checkForPurchases takes a second path: it reports a pending
 * purchase or launches the purchase flow. Verified purchases that arrive through
 * onPurchasesUpdated are acknowledged, and a successful acknowledgement reruns the owned-purchases
 * query. All callbacks share the static activity, the adRemoved flag and the stored preference.
 */
package app.chart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.elsarel.thingshow.MainActivity;
import com.elsarel.thingshow.R;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the billing client's callbacks: acknowledge results, purchase history and purchase
 * updates. The static activity and instance fields must be set before any callback
 * runs, because the listeners dereference them.
 */
public class BillingManager implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener, PurchaseHistoryResponseListener {
    /**
     * The current activity used for toasts, the purchase flow, preferences and ad refreshes;
     * getInstance replaces it on every call.
     */
    @SuppressLint("StaticFieldLeak")
    public static Activity activity;
    @SuppressLint("StaticFieldLeak")
    public static BillingManager instance;
    public final BillingClient billingClient;
    /**
     * Set to true by purchaseListener only; nothing in this class sets it back to false.
     */
    public boolean adRemoved;
    /**
     * Becomes true when the purchase-history callback arrives, not when the connection is made.
     */
    public boolean setupFinished;

    /**
     * Handles the owned-purchases query that the acknowledge and history callbacks start. It only
     * grants ad removal; no branch here resets adRemoved to false.
     */
    public PurchasesResponseListener purchaseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
            for (Purchase purchase : purchases) {
                // State 1 is purchased; pending (2) and unknown purchases are skipped, as are any
                // that fail signature verification.
                if (purchase.getPurchaseState() == 1 && verifyPurchase(purchase)) {
                    ArrayList<String> skus = purchase.getSkus();
                    for (String sku : skus) {
                        if (sku.equals("com.elsarel.thingshow.adremoval")) {
                            adRemoved = true;
                            savePurchaseState(true);
                        }
                    }
                }
            }
            // Example: with no verified owned ad-removal item, adRemoved stays false and
            // savePurchaseState(false) removes a stored "p_p" so later reads fall back to false.
            if (!adRemoved) {
                savePurchaseState(false);
            }
            // The cast requires the activity to be a MainActivity; any other activity type throws
            // ClassCastException here.
            MainActivity mainActivity = ((MainActivity) activity);
            mainActivity.runOnUiThread(new UiRefreshTask(mainActivity));
        }
    };

    public PurchasesResponseListener purchaseFlowListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
            // Only the first returned purchase is looked at; if it is owned (state 1) rather than
            // pending, nothing is shown or launched.
            if (purchases.size() > 0) {
                Purchase purchase = purchases.get(0);
                if (purchase.getPurchaseState() == 2 && verifyPurchase(purchase)) {
                    Toast.makeText(activity, R.string.purchase_pending, Toast.LENGTH_LONG).show();
                }
            } else {
                // Reached only when no purchases are owned; it asks for the ad-removal product
                // details before the flow can start.
                ArrayList<String> skuListToQuery = new ArrayList<>();
                skuListToQuery.add("com.elsarel.thingshow.adremoval");
                ArrayList<String> skuList = new ArrayList<>(skuListToQuery);
                SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> detailsList) {
                        // An empty or null details list leaves skuDetails null, so no purchase
                        // flow is launched and the user gets no message.
                        SkuDetails skuDetails = null;
                        if (detailsList != null && !detailsList.isEmpty()) {
                            skuDetails = detailsList.get(0);
                        }
                        if (skuDetails != null) {
                            ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
                            skuDetailsList.add(skuDetails);
                            // The list was just given one non-null element, so these size and null
                            // checks cannot throw here. They only matter if more SKUs are
                            // added.
                            if (skuDetailsList.isEmpty()) {
                                throw new IllegalArgumentException("SkuDetails must be provided.");
                            }
                            int skuDetailsSize = skuDetailsList.size();
                            int i = 0;
                            while (i < skuDetailsSize) {
                                int next = i + 1;
                                if (skuDetailsList.get(i) == null) {
                                    throw new IllegalArgumentException("SKU cannot be null.");
                                }
                                i = next;
                            }
                            // The flow is built from the single product detail found above.
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();

                            // Launch the purchase flow; every failure path reports its result to the client.
                            Activity launchActivity = activity;
                            billingClient.launchBillingFlow(launchActivity, flowParams);
                        }
                    }
                };
                // INAPP marks a one-time product, matching the "inapp" type used by the purchase
                // queries.
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
                billingClient.querySkuDetailsAsync(params, listener);
            }
        }
    };

    public BillingManager(Activity act) {
        // The client is built on the application context rather than the activity passed in.
        Context context = act.getApplicationContext();
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        // This object is the updates listener, so completed or pending purchases reach
        // onPurchasesUpdated; enablePendingPurchases lets pending purchases through.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        this.adRemoved = false;
        this.setupFinished = false;
        // Connecting at once starts the chain setup, history, owned purchases, which fills
        // adRemoved without any further call.
        startConnection();
    }

    /**
     * The manager is made once. The activity is refreshed on every call, because the listeners
     * show the pending toast, launch the purchase flow and refresh the ads through it.
     */
    public static BillingManager getInstance(Activity act) {
        // Set before construction so the callbacks that construction starts can use it.
        activity = act;
        if (instance == null) {
            instance = new BillingManager(act);
        }
        return instance;
    }

    public boolean isSetupFinished() {
        return setupFinished;
    }

    public boolean isAdRemoved() {
        return adRemoved;
    }

    /**
     * Asks for the owned purchases. purchaseFlowListener then reports a pending purchase, or starts
     * the ad-removal purchase when nothing is owned.
     */
    public void checkForPurchases() {
        billingClient.queryPurchasesAsync("inapp", purchaseFlowListener);
    }

    public final void startConnection() {
        BillingClientStateListener setupFinishedListener = new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult result) {
                // Code 0 is OK; on any other setup result nothing follows, so setupFinished stays
                // false.
                if (result.getResponseCode() == 0) {
                    final BillingManager context = instance;
                    // Passes the static instance as the history listener, so the result lands in
                    // onPurchaseHistoryResponse.
                    billingClient.queryPurchaseHistoryAsync("inapp", context);
                }
            }

            // No reconnect is tried; after a disconnect the client stays unconnected until
            // startConnection is called again.
            public void onBillingServiceDisconnected() {
            }
        };
        billingClient.startConnection(setupFinishedListener);
    }

    // Checks the purchase data against its signature with the app's public key.
    public final boolean verifyPurchase(Purchase purchase) {
        final String base64Key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        try {
            // The signature covers the exact bytes of the purchase's original JSON, checked with
            // RSA over SHA-1.
            Signature signature = Signature.getInstance("SHA1withRSA");
            // The decoded bytes must be an X.509 SubjectPublicKeyInfo structure for generatePublic
            // to accept them.
            byte[] decodedKey = Base64.decode(base64Key.getBytes(), Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodedKey);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);

            signature.initVerify(publicKey);
            signature.update(purchase.getOriginalJson().getBytes());

            // The purchase signature is Base64 text and is decoded to raw bytes before the check.
            byte[] decodedSignature = Base64.decode(purchase.getSignature(), Base64.DEFAULT);
            return signature.verify(decodedSignature);
        } catch (Exception e) {
            // Any failure, such as malformed Base64, a bad key or a null signature, counts as
            // unverified, so the purchase is ignored.
            return false;
        }
    }

    public void onAcknowledgePurchaseResponse(BillingResult result) {
        // On success the owned purchases are queried again, so purchaseListener sets adRemoved and
        // refreshes the ads itself.
        if (result.getResponseCode() == 0) {
            billingClient.queryPurchasesAsync("inapp", purchaseListener);
            return;
        }
        // On failure a stored "p_p" is cleared unless ad removal is already granted in memory,
        // then the ads are refreshed.
        if (!adRemoved) {
            savePurchaseState(false);
        }
        MainActivity mainActivity = ((MainActivity) activity);
        mainActivity.runOnUiThread(new UiRefreshTask(mainActivity));
    }

    public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> purchases) {
        // Reaching this callback counts as setup finished, whatever its result code or record
        // list.
        setupFinished = true;
        boolean purchased = true;
        // The history records are not examined; the owned-purchases query decides the outcome.
        if (purchased) billingClient.queryPurchasesAsync("inapp", purchaseListener);
    }

    /**
     * Purchase updates: only verified, purchased (state 1) items that are not yet acknowledged
     * get acknowledged.
     */
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Code 0 is OK; on an error or a cancelled flow the list may be null and no purchase is
        // handled.
        if (result.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == 1 && verifyPurchase(purchase)) {
                    // Already acknowledged purchases are skipped; each new acknowledgement reports
                    // back to onAcknowledgePurchaseResponse.
                    if (!purchase.isAcknowledged()) {
                        String purchaseToken = purchase.getPurchaseToken();
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken).build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                    }
                }
            }
        }
    }

    public final void savePurchaseState(boolean purchased) {
        // Reads the stored flag first so the preferences are written only when the value changes.
        boolean purchaseState = activity.getSharedPreferences("Prefs", 0)
                .getBoolean("p_p", false);
        // Clearing removes the key instead of writing false; the read above defaults to false, so
        // the two mean the same.
        if (!purchased && purchaseState) {
            SharedPreferences.Editor edit = activity.getSharedPreferences("Prefs", 0).edit();
            edit.remove("p_p");
            edit.apply();
        }
        // Example: purchased true with nothing stored writes "p_p" = true; a second call with true
        // finds it set and writes nothing.
        if (purchased && !purchaseState) {
            activity.getSharedPreferences("Prefs", 0).edit()
                    .putBoolean("p_p", true).apply();
        }
    }
}
