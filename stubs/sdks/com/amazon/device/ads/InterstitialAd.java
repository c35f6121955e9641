// Stand-in for the Amazon Mobile Ads SDK, which cannot be had here: no network, no real ads.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** Every load succeeds; showing only logs. */
public class InterstitialAd implements Ad {

    private AdListener listener;

    public InterstitialAd(Activity activity) {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onAdLoaded(InterstitialAd.this, new AdProperties());
            }
        });
        return true;
    }

    /**
     * Only logs here; the SDK shows the loaded ad full screen and reports its dismissal.
     */
    public boolean showAd() {
        Log.i("AmazonAds", "Interstitial shown");
        return true;
    }
}
