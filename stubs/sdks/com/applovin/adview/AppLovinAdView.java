// Stand-in for the AppLovin SDK, which cannot be had here: no network, no real ads.
package com.applovin.adview;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

/** A plain placeholder banner with the word "Ad", shown once an ad is loaded. */
public class AppLovinAdView extends TextView {

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Activity activity) {
        super(activity);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x00, 0x79, 0x6B));
        setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
    }

    public void loadNextAd() {
        // Only shows the word here; the SDK fetches an ad and displays it.
        setText("Ad");
    }
}
