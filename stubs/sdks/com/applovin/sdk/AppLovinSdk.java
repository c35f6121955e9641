// Stand-in for the AppLovin SDK, which cannot be had here: no network, no real ads.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

    private static final AppLovinSdk instance = new AppLovinSdk();

    /**
     * Ignores context here; the SDK sets itself up with it.
     */
    public static AppLovinSdk getInstance(Context context) {
        return instance;
    }
}
