// Stand-in for the Play Billing Library 4.0 (its client reaches no billing service here): answers unpaid.
package com.android.billingclient.api;

public class BillingFlowParams {
    private SkuDetails skuDetails;

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            if (params.skuDetails == null) {
                throw new IllegalArgumentException("SkuDetails must be provided.");
            }
            return params;
        }
    }
}
