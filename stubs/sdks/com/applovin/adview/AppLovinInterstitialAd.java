// Stand-in for the AppLovin SDK, which cannot be had here: no network, no real ads.
package com.applovin.adview;

import android.app.Activity;
import android.util.Log;

public class AppLovinInterstitialAd {

    /** Only logs. */
    public static void show(Activity activity) {
        Log.i("AppLovin", "Interstitial shown");
    }
}
