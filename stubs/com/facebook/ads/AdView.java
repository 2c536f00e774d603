// Stand-in for the Facebook Audience Network SDK (ads are not rebuilt): a banner view that never
// gets an ad; loading reports an error to its listener on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Loads an ad: this stand-in serves none. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(AdView.this, new AdError("No fill: ads are not served by this build"));
                }
            }
        });
    }

    /** Destroys the banner. */
    public void destroy() {
        listener = null;
    }
}
