// Stand-in for the Google Mobile Ads SDK (no registry here serves it): a blank placeholder ad, no network.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        // The listener runs at once on the caller's thread, before initialize returns, while the
        // SDK calls it later when initialization completes.
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
