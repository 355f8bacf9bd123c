// Stand-in for the Play Billing Library 4.0 (its client reaches no billing service here): answers unpaid.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
