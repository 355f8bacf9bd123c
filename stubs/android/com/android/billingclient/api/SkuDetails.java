// Stand-in for the Play Billing Library 4.0 (its client reaches no billing service here): answers unpaid.
package com.android.billingclient.api;

public class SkuDetails {
    private final String originalJson;

    public SkuDetails(String jsonSkuDetails) {
        this.originalJson = jsonSkuDetails;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
