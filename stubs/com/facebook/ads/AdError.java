// Stand-in for the Facebook Audience Network SDK (ads are not rebuilt): why no ad was served.
package com.facebook.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    /** The error message. */
    public String getErrorMessage() {
        return message;
    }
}
