// Stand-in for the Google Mobile Ads SDK (no registry here serves it): a blank placeholder ad, no network.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
