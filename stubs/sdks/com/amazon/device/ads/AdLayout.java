// Stand-in for the Amazon Mobile Ads SDK, which cannot be had here: no network, no real ads.
package com.amazon.device.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/** A plain placeholder banner with the word "Ad"; every load succeeds. */
public class AdLayout extends TextView implements Ad {

    private AdListener listener;

    public AdLayout(Activity activity, AdSize adSize) {
        super(activity);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0xFF, 0x99, 0x00));
        setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /** Answers the listener on the main thread, as the SDK does. */
    public boolean loadAd(AdTargetingOptions options) {
        Log.i("AmazonAds", "Banner load");
        // Always reports onAdLoaded and never onAdFailedToLoad, unlike the SDK, which fetches an
        // ad over the network and can fail.
        post(new Runnable() {
            public void run() {
                if (listener != null)
                    listener.onAdLoaded(AdLayout.this, new AdProperties());
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
