// Stand-in for the Google Mobile Ads SDK (no registry here serves it): a blank placeholder ad, no network.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The banner spans the given width (dp); wide screens get the taller banner. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The height here depends on the width alone, while the SDK also derives the adaptive
        // height from the device's screen.
        return new AdSize(width, width >= 728 ? 90 : 50);
    }
}
