// Stand-in for the Facebook Audience Network SDK (ads are not rebuilt): banner sizes.
package com.facebook.ads;

public class AdSize {
    /** A 50 dp high banner. */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);

    public final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
