// Stand-in for the AppLovin SDK, which cannot be had here: no network, no real ads.
package com.applovin.sdk;

public enum AppLovinAdSize {
    BANNER
}
