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

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.elsarel.thingshow.MainActivity;
import com.elsarel.thingshow.R;

import c.a.a.a.a_2;
import c.a.a.a.b0;
import c.a.a.a.b_2;
import c.a.a.a.c_2;
import c.a.a.a.d0;
import c.a.a.a.d_2;
import c.a.a.a.e;
import c.a.a.a.f;
import c.a.a.a.f0;
import c.a.a.a.g;
import c.a.a.a.h;
import c.a.a.a.i;
import c.a.a.a.j;
import c.a.a.a.k;
import c.a.a.a.m;
import c.a.a.a.q;
import c.a.a.a.s;
import c.a.a.a.t;
import c.a.a.a.u;
import c.a.a.a.v;
import c.a.a.a.w;
import c.a.a.a.x;
import c.a.a.a.y;
import c.a.a.a.z;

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
 * Receives the billing client's callbacks: c gets acknowledge results, d gets purchase history, e
 * gets purchase updates. The static activity and instance fields must be set before any callback
 * runs, because the listeners dereference them.
 */
public class BillingManager implements j, b_2, h {
    @SuppressLint("StaticFieldLeak")
    public static Activity activity;
    @SuppressLint("StaticFieldLeak")
    public static BillingManager instance;
    /**
     * Built in the constructor as d_2. The code casts it back to d_2 throughout, so another c_2
     * implementation would fail with ClassCastException.
     */
    public final c_2 billingClient;
    public boolean adRemoved;
    public boolean setupFinished;

    /**
     * Handles the owned-purchases query that c and d start. It only grants ad removal; no branch
     * here resets adRemoved to false.
     */
    public i purchaseListener = new i() {
        @Override
        public void a(g result, List<Purchase> purchases) {
            // This loop has no null check, so a null purchases list throws NullPointerException.
            for (Purchase purchase : purchases) {
                // Only purchases in state 1 whose signature verifies are counted. State 2 is
                // handled as pending in purchaseFlowListener.
                if (purchase.a() == 1 && verifyPurchase(purchase)) {
                    ArrayList<String> skus = new ArrayList();
                    // A newer purchase JSON lists "productIds" as an array, and an older one has a
                    // single "productId". Both forms are read so either shape grants the SKU.
                    if (purchase.c.has("productIds")) {
                        JSONArray skusArray = purchase.c.optJSONArray("productIds");
                        if (skusArray != null) {
                            for (int i = 0; i < skusArray.length(); i++) {
                                skus.add(skusArray.optString(i));
                            }
                        }
                    } else if (purchase.c.has("productId")) {
                        skus.add(purchase.c.optString("productId"));
                    }
                    for (String sku : skus) {
                        if (sku.equals("com.elsarel.thingshow.adremoval")) {
                            adRemoved = true;
                            savePurchaseState(true);
                        }
                    }
                }
            }
            // The saved flag is cleared only when no verified ad-removal purchase has been seen in
            // this session. One earlier success keeps it set.
            if (!adRemoved) {
                savePurchaseState(false);
            }
            // The listener may run off the main thread, so the ad refresh is posted to the UI
            // thread. If activity is not a MainActivity, this throws ClassCastException.
            MainActivity mainActivity = ((MainActivity) activity);
            mainActivity.runOnUiThread(new UiRefreshTask(mainActivity));
        }
    };

    /**
     * A non-empty list reports a pending first purchase. An empty list queries the ad-removal SKU
     * details and then launches the purchase flow for it.
     */
    public i purchaseFlowListener = new i() {
        @Override
        public void a(g result, List<Purchase> purchases) {
            if (purchases.size() > 0) {
                Purchase purchase = purchases.get(0);
                if (purchase.a() == 2 && verifyPurchase(purchase)) {
                    Toast.makeText(activity, R.string.purchase_pending, Toast.LENGTH_LONG).show();
                }
            } else {
                ArrayList<String> skuListToQuery = new ArrayList<>();
                skuListToQuery.add("com.elsarel.thingshow.adremoval");
                ArrayList<String> skuList = new ArrayList<>(skuListToQuery);
                k listener = new k() {
                    public void a(g result, List<SkuDetails> detailsList) {
                        SkuDetails skuDetails = null;
                        if (detailsList != null && !detailsList.isEmpty()) {
                            skuDetails = detailsList.get(0);
                        }
                        // If the details lookup failed or returned nothing, the flow is silently
                        // not launched.
                        if (skuDetails != null) {
                            ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
                            skuDetailsList.add(skuDetails);
                            // The list was just given one non-null element, so these size, null
                            // and type checks cannot throw here. They only matter if more SKUs are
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
                            if (skuDetailsList.size() > 1) {
                                String type = skuDetailsList.get(0).b();
                                String packageName = skuDetailsList.get(0).c();
                                int skuDetailsSize2 = skuDetailsList.size();
                                for (int index = 0; index < skuDetailsSize2; index++) {
                                    SkuDetails skuDetailsTmpRef = skuDetailsList.get(index);
                                    // SKUs of type "play_pass_subs" are exempt from the same-type
                                    // and same-package rules.
                                    if (!type.equals("play_pass_subs") && !skuDetailsTmpRef.b().equals("play_pass_subs") && !type.equals(skuDetailsTmpRef.b())) {
                                        throw new IllegalArgumentException("SKUs should have the same type.");
                                    }
                                }
                                int skuDetailsSize3 = skuDetailsList.size();
                                for (int index = 0; index < skuDetailsSize3; index++) {
                                    SkuDetails skuDetailsTmpRef2 = skuDetailsList.get(index);
                                    if (!type.equals("play_pass_subs") && !skuDetailsTmpRef2.b().equals("play_pass_subs") && !packageName.equals(skuDetailsTmpRef2.c())) {
                                        throw new IllegalArgumentException("All SKUs must have the same package name.");
                                    }
                                }
                            }
                            f flowParams = new f();
                            // Setting a to true whenever the SKU has a non-empty package name
                            // counts as an extra param below. Clients without feature flag j then
                            // fail with s.g.
                            flowParams.a = !skuDetailsList.get(0).c().isEmpty();
                            flowParams.b = null;
                            flowParams.d = null;
                            flowParams.c = null;
                            flowParams.e = 0;
                            flowParams.f = skuDetailsList;
                            flowParams.g = false;

                            // Launch the purchase flow; every failure path reports its result to the client.
                            d_2 clientImpl = (d_2) billingClient;
                            Activity launchActivity = activity;
                            g launchResult;
                            // Every break from this labelled block reports launchResult through
                            // clientImpl.d. The normal paths return directly.
                            launch:
                            {
                                // When the client is disconnected, s.m is reported and nothing is
                                // sent to the service.
                                if (!clientImpl.b()) {
                                    launchResult = s.m;
                                    break launch;
                                }
                                ArrayList<SkuDetails> launchList = new ArrayList<>();
                                launchList.addAll(flowParams.f);
                                SkuDetails firstDetails = launchList.get(0);
                                String skuType = firstDetails.b();
                                if (skuType.equals("subs") && !clientImpl.h) {
                                    c.d.b.a.e.e.a_2.f("BillingClient", "Current client doesn't support subscriptions.");
                                    launchResult = s.o;
                                    break launch;
                                }
                                // If any optional field is set and the client lacks j, the buy
                                // intent cannot carry the extra bundle, so the launch is refused
                                // with s.g.
                                boolean hasExtraParams = flowParams.g || flowParams.b != null || flowParams.d != null
                                        || flowParams.e != 0 || flowParams.a;
                                if (hasExtraParams && !clientImpl.j) {
                                    c.d.b.a.e.e.a_2.f("BillingClient", "Current client doesn't support extra params for buy intent.");
                                    launchResult = s.g;
                                    break launch;
                                }
                                if (launchList.size() > 1 && !clientImpl.o) {
                                    c.d.b.a.e.e.a_2.f("BillingClient", "Current client doesn't support multi-item purchases.");
                                    launchResult = s.p;
                                    break launch;
                                }
                                // Builds a log string such as "A, B" for a two-item list. Each
                                // element is appended through its toString.
                                String skuString = "";
                                for (int index = 0; index < launchList.size(); index++) {
                                    skuString = skuString + launchList.get(index);
                                    if (index < launchList.size() - 1) {
                                        skuString = skuString.concat(", ");
                                    }
                                }
                                c.d.b.a.e.e.a_2.e("BillingClient",
                                        "Constructing buy intent for " + skuString + ", item type: " + skuType);
                                Callable callable;
                                if (clientImpl.j) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("playBillingLibraryVersion", clientImpl.b);
                                    if (flowParams.e != 0) {
                                        bundle.putInt("prorationMode", flowParams.e);
                                    }
                                    if (!TextUtils.isEmpty(flowParams.b)) {
                                        bundle.putString("accountId", flowParams.b);
                                    }
                                    if (!TextUtils.isEmpty(flowParams.d)) {
                                        bundle.putString("obfuscatedProfileId", flowParams.d);
                                    }
                                    if (flowParams.g) {
                                        bundle.putBoolean("vr", true);
                                    }
                                    // TextUtils.isEmpty(null) is true, so the branches at 226,
                                    // 233, 236 and 302 never run.
                                    if (!TextUtils.isEmpty(null)) {
                                        bundle.putStringArrayList("skusToReplace",
                                                new ArrayList<>(Arrays.asList(new String[]{null})));
                                    }
                                    if (!TextUtils.isEmpty(flowParams.c)) {
                                        bundle.putString("oldSkuPurchaseToken", flowParams.c);
                                    }
                                    if (!TextUtils.isEmpty(null)) {
                                        bundle.putString("oldSkuPurchaseId", null);
                                    }
                                    if (!TextUtils.isEmpty(null)) {
                                        bundle.putString("paymentsPurchaseParams", null);
                                    }
                                    // Pending purchases are advertised only when the client
                                    // supports both k_2 and p.
                                    if (clientImpl.k_2 && clientImpl.p) {
                                        bundle.putBoolean("enablePendingPurchases", true);
                                    }
                                    ArrayList<String> detailsTokens = new ArrayList<>();
                                    ArrayList<String> offerIdTokens = new ArrayList<>();
                                    ArrayList<String> offerIds = new ArrayList<>();
                                    ArrayList<Integer> offerTypes = new ArrayList<>();
                                    ArrayList<String> serializedDocids = new ArrayList<>();
                                    int launchSize = launchList.size();
                                    boolean hasOfferIdToken = false;
                                    boolean hasOfferId = false;
                                    boolean hasOfferType = false;
                                    boolean hasSerializedDocid = false;
                                    for (int index = 0; index < launchSize; index++) {
                                        SkuDetails details = launchList.get(index);
                                        // Only non-empty tokens are collected, so detailsTokens
                                        // can be shorter than launchList. The offer lists that
                                        // follow always get one entry per SKU.
                                        if (!details.b.optString("skuDetailsToken").isEmpty()) {
                                            detailsTokens.add(details.b.optString("skuDetailsToken"));
                                        }
                                        String detailsJson = details.a;
                                        String offerIdToken = "";
                                        // The offer token is read from the raw JSON string rather
                                        // than the parsed object b. If that JSON cannot be parsed,
                                        // the token stays "".
                                        try {
                                            offerIdToken = new JSONObject(detailsJson).optString("offer_id_token");
                                        } catch (JSONException e2) {
                                            // unparsable details leave the token empty
                                        }
                                        String offerId = details.b.optString("offer_id");
                                        int offerType = details.b.optInt("offer_type");
                                        String serializedDocid = details.b.optString("serializedDocid");
                                        offerIdTokens.add(offerIdToken);
                                        hasOfferIdToken |= !TextUtils.isEmpty(offerIdToken);
                                        offerIds.add(offerId);
                                        hasOfferId |= !TextUtils.isEmpty(offerId);
                                        offerTypes.add(Integer.valueOf(offerType));
                                        hasOfferType |= offerType != 0;
                                        hasSerializedDocid |= !TextUtils.isEmpty(serializedDocid);
                                        serializedDocids.add(serializedDocid);
                                    }
                                    if (!detailsTokens.isEmpty()) {
                                        bundle.putStringArrayList("skuDetailsTokens", detailsTokens);
                                    }
                                    // An offer id token needs service feature m. Without it the
                                    // launch is refused with s.h before any request is made.
                                    if (hasOfferIdToken) {
                                        if (!clientImpl.m) {
                                            launchResult = s.h;
                                            break launch;
                                        }
                                        bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                                    }
                                    if (hasOfferId) {
                                        bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                                    }
                                    if (hasOfferType) {
                                        bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                                    }
                                    if (hasSerializedDocid) {
                                        bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocids);
                                    }
                                    boolean hasPackageName;
                                    if (!TextUtils.isEmpty(firstDetails.c())) {
                                        bundle.putString("skuPackageName", firstDetails.c());
                                        hasPackageName = true;
                                    } else {
                                        hasPackageName = false;
                                    }
                                    if (!TextUtils.isEmpty(null)) {
                                        bundle.putString("accountName", null);
                                    }
                                    // The first SKU travels in the main request, so only SKUs at
                                    // index 1 and above go into the additional lists.
                                    if (launchList.size() > 1) {
                                        ArrayList<String> additionalSkus = new ArrayList<>(launchList.size() - 1);
                                        ArrayList<String> additionalSkuTypes = new ArrayList<>(launchList.size() - 1);
                                        for (int index = 1; index < launchList.size(); index++) {
                                            additionalSkus.add(launchList.get(index).a());
                                            additionalSkuTypes.add(launchList.get(index).b());
                                        }
                                        bundle.putStringArrayList("additionalSkus", additionalSkus);
                                        bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                    }
                                    // The proxy fields are only added when the launching
                                    // activity's intent carries a PROXY_PACKAGE extra. If that
                                    // package is missing, the version is sent as "package not
                                    // found".
                                    if (!TextUtils.isEmpty(launchActivity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                                        String proxyPackage = launchActivity.getIntent().getStringExtra("PROXY_PACKAGE");
                                        bundle.putString("proxyPackage", proxyPackage);
                                        try {
                                            bundle.putString("proxyPackageVersion",
                                                    clientImpl.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                                        } catch (PackageManager.NameNotFoundException e2) {
                                            bundle.putString("proxyPackageVersion", "package not found");
                                        }
                                    }
                                    // The API version falls back from 15 to 9, then to 7 or 6,
                                    // according to what the connected service supports. 15 also
                                    // requires a non-empty SKU package name.
                                    int apiVersion;
                                    if (clientImpl.n && hasPackageName) {
                                        apiVersion = 15;
                                    } else if (clientImpl.k_2) {
                                        apiVersion = 9;
                                    } else {
                                        apiVersion = flowParams.g ? 7 : 6;
                                    }
                                    callable = new f0(clientImpl, apiVersion, firstDetails, skuType, flowParams, bundle);
                                } else {
                                    callable = new y(clientImpl, firstDetails, skuType);
                                }
                                // The request is submitted with a 5 s timeout, and the result wait
                                // below uses the same 5000 ms.
                                Future future = clientImpl.f(callable, 5000L, null, clientImpl.c_4);
                                try {
                                    Bundle response = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                                    int responseCode = c.d.b.a.e.e.a_2.a(response, "BillingClient");
                                    c.d.b.a.e.e.a_2.d(response, "BillingClient");
                                    // A non-zero service code is reported through clientImpl.d and
                                    // returns directly, bypassing the labelled-block result.
                                    if (responseCode != 0) {
                                        c.d.b.a.e.e.a_2.f("BillingClient",
                                                "Unable to buy item, Error response code: " + responseCode);
                                        g errorResult = new g();
                                        errorResult.a = responseCode;
                                        clientImpl.d(errorResult);
                                        return;
                                    }
                                    Intent intent = new Intent(launchActivity, ProxyBillingActivity.class);
                                    intent.putExtra("BUY_INTENT", (PendingIntent) response.getParcelable("BUY_INTENT"));
                                    launchActivity.startActivity(intent);
                                } catch (TimeoutException | CancellationException e1) {
                                    c.d.b.a.e.e.a_2.f("BillingClient",
                                            "Time out while launching billing flow: ; for sku: " + skuString + "; try to reconnect");
                                    launchResult = s.n;
                                    break launch;
                                } catch (Exception e1) {
                                    c.d.b.a.e.e.a_2.f("BillingClient",
                                            "Exception while launching billing flow: ; for sku: " + skuString + "; try to reconnect");
                                    launchResult = s.m;
                                    break launch;
                                }
                                return;
                            }
                            clientImpl.d(launchResult);
                        }
                    }
                };
                d_2 clientImpl = (d_2) billingClient;
                // Before the SKU query, a disconnected client is reported to the listener as s.m
                // with a null list.
                if (!clientImpl.b()) {
                    listener.a(s.m, null);
                } else {
                    // The type is the constant "inapp", so this empty check always passes.
                    if (TextUtils.isEmpty("inapp")) {
                        c.d.b.a.e.e.a_2.f("BillingClient", "Please fix the input params. SKU type can't be empty.");
                        listener.a(s.f, null);
                    } else {
                        ArrayList skuItems = new ArrayList();
                        for (String skuId : skuList) {
                            // An empty SKU id throws immediately instead of being reported through
                            // the listener.
                            if (TextUtils.isEmpty(skuId)) {
                                throw new IllegalArgumentException("SKU must be set.");
                            }
                            skuItems.add(new t(skuId));
                        }
                        z queryTask = new z(clientImpl, "inapp", skuItems, listener);
                        // A null future means the task could not be scheduled. The client's
                        // current error result is then delivered with a null list.
                        if (clientImpl.f(queryTask, 30000L, new d0(listener), clientImpl.c()) == null) {
                            listener.a(clientImpl.e(), null);
                        }
                    }
                }
            }
        }
    };

    /**
     * Uses the application context so the client does not hold the activity. A null context is
     * rejected before anything is started.
     */
    public BillingManager(Activity act) {
        Context context = act.getApplicationContext();
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        billingClient = new d_2(null, true, context, this);
        this.adRemoved = false;
        this.setupFinished = false;
        startConnection();
    }

    public final void startConnection() {
        d_2 billingClient = (d_2) this.billingClient;
        // On a successful setup, this queries purchase history for "inapp" through the static
        // instance. That field must already point at this manager, or the call throws
        // NullPointerException.
        e setupFinishedListener = new e() {
            public void a(g result) {
                if (result.a == 0) {
                    d_2 billingClient = (d_2) BillingManager.this.billingClient;
                    final BillingManager context = instance;
                    if (!billingClient.b()) {
                        context.d(s.m, null);
                    } else {
                        m listener = new m(billingClient, "inapp", context);
                        if (billingClient.f(listener, 30000L, new b0(context), billingClient.c()) == null) {
                            context.d(billingClient.e(), null);
                        }
                    }
                }
            }
        };
        d_2 clientImpl = billingClient;
        // A connection that is already valid reports s.l to the listener without rebinding.
        if (clientImpl.b()) {
            c.d.b.a.e.e.a_2.e("BillingClient", "Service connection is valid. No need to re-initialize.");
            setupFinishedListener.a(s.l);
            return;
        }
        // Client state 1 means a connection is in progress, and state 3 means the client is
        // closed. Neither can start a new bind; a closed client must be replaced.
        if (clientImpl.a == 1) {
            c.d.b.a.e.e.a_2.f("BillingClient", "Client is already in the process of connecting to billing service.");
            setupFinishedListener.a(s.d);
            return;
        }
        if (clientImpl.a == 3) {
            c.d.b.a.e.e.a_2.f("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
            setupFinishedListener.a(s.m);
            return;
        }
        // The state is set to connecting before binding. Every failure path below resets it to 0
        // and reports s.c.
        clientImpl.a = 1;
        v broadcastManager = clientImpl.d;
        u receiver = broadcastManager.b;
        Context context2 = broadcastManager.a;
        IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        // The purchases-updated receiver is registered once, and the b flag prevents a second
        // registration.
        if (!receiver.b) {
            context2.registerReceiver(receiver.c_4.b, filter);
            receiver.b = true;
        }
        c.d.b.a.e.e.a_2.e("BillingClient", "Starting in-app billing setup.");
        clientImpl.g = new q(clientImpl, setupFinishedListener);
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        List<ResolveInfo> resolveInfos = clientImpl.e.getPackageManager().queryIntentServices(intent, 0);
        if (resolveInfos != null && !resolveInfos.isEmpty()) {
            ServiceInfo serviceInfo = resolveInfos.get(0).serviceInfo;
            if (serviceInfo != null) {
                String packageName = serviceInfo.packageName;
                String className = serviceInfo.name;
                // Only a service resolved from the "com.android.vending" package with a class name
                // is bound. Any other resolution counts as unavailable.
                if (!"com.android.vending".equals(packageName) || className == null) {
                    c.d.b.a.e.e.a_2.f("BillingClient", "The device doesn't have valid Play Store.");
                } else {
                    ComponentName component = new ComponentName(packageName, className);
                    Intent intent2 = new Intent(intent);
                    intent2.setComponent(component);
                    intent2.putExtra("playBillingLibraryVersion", clientImpl.b);
                    // Flag 1 is Context.BIND_AUTO_CREATE. On success, setup completes later
                    // through the connection q.
                    if (clientImpl.e.bindService(intent2, clientImpl.g, 1)) {
                        c.d.b.a.e.e.a_2.e("BillingClient", "Service was bonded successfully.");
                        return;
                    } else {
                        c.d.b.a.e.e.a_2.f("BillingClient", "Connection to Billing service is blocked.");
                    }
                }
            }
        }
        clientImpl.a = 0;
        c.d.b.a.e.e.a_2.e("BillingClient", "Billing service unavailable on device.");
        setupFinishedListener.a(s.c);
    }

    // Checks the purchase data against its signature with the app's public key.
    public final boolean verifyPurchase(Purchase purchase) {
        final String base64Key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            byte[] decodedKey = Base64.decode(base64Key.getBytes(), Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodedKey);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);

            signature.initVerify(publicKey);
            signature.update(purchase.a.getBytes());

            byte[] decodedSignature = Base64.decode(purchase.b, Base64.DEFAULT);
            return signature.verify(decodedSignature);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Receives the acknowledge result. On success it re-reads owned purchases so the saved flag
     * follows them. On failure it clears the flag only if nothing was granted, then refreshes the
     * ads.
     */
    public void c(g result) {
        if (result.a == 0) {
            billingClient.a("inapp", purchaseListener);
            return;
        }
        if (!adRemoved) {
            savePurchaseState(false);
        }
        MainActivity mainActivity = ((MainActivity) activity);
        mainActivity.runOnUiThread(new UiRefreshTask(mainActivity));
    }

    /**
     * Receives the history result. It marks setup finished and always re-queries owned purchases,
     * whatever result says.
     */
    public void d(g result, List<PurchaseHistoryRecord> purchases) {
        setupFinished = true;
        boolean purchased = true;
        if (purchased) billingClient.a("inapp", purchaseListener);
    }

    /**
     * Purchase updates: only verified, purchased (state 1) items that the JSON marks
     * unacknowledged get acknowledged. A missing "acknowledged" key counts as already
     * acknowledged.
     */
    public void e(g result, List<Purchase> purchases) {
        if (result.a == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.a() == 1 && verifyPurchase(purchase)) {
                    if (!purchase.c.optBoolean("acknowledged", true)) {
                        // The token is taken from "token", falling back to "purchaseToken". The
                        // result can be "" but not null, so the empty check below handles a
                        // missing token.
                        String purchaseToken = purchase.c.optString("token", purchase.c.optString("purchaseToken"));
                        if (purchaseToken == null) {
                            throw new IllegalArgumentException("Purchase token must be set");
                        }
                        a_2 acknowledgePurchaseParams = new a_2();
                        acknowledgePurchaseParams.a = purchaseToken;
                        d_2 clientImpl = (d_2) this.billingClient;
                        if (!clientImpl.b()) {
                            this.c(s.m);
                        } else if (TextUtils.isEmpty(acknowledgePurchaseParams.a)) {
                            c.d.b.a.e.e.a_2.f("BillingClient", "Please provide a valid purchase token.");
                            this.c(s.j);
                        } else if (!clientImpl.k_2) {
                            this.c(s.b);
                        } else {
                            x acknowledgeTask = new x(clientImpl, acknowledgePurchaseParams, this);
                            if (clientImpl.f(acknowledgeTask, 30000L, new w(this), clientImpl.c()) == null) {
                                this.c(clientImpl.e());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the "p_p" flag in the "Prefs" file in step with purchased. It writes only when the
     * stored value differs, and a false value removes the key instead of storing false.
     */
    public final void savePurchaseState(boolean purchased) {
        boolean purchaseState = activity.getSharedPreferences("Prefs", 0)
                .getBoolean("p_p", false);
        if (!purchased && purchaseState) {
            SharedPreferences.Editor edit = activity.getSharedPreferences("Prefs", 0).edit();
            edit.remove("p_p");
            edit.apply();
        }
        if (purchased && !purchaseState) {
            activity.getSharedPreferences("Prefs", 0).edit()
                    .putBoolean("p_p", true).apply();
        }
    }
}
