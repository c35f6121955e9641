// Stand-in for the Amazon Mobile Ads SDK, which cannot be had here: no network, no real ads.
package com.amazon.device.ads;

/** An AdListener that does nothing, for subclasses to override what they need. */
public class DefaultAdListener implements AdListener {

    public void onAdLoaded(Ad ad, AdProperties adProperties) {
    }

    public void onAdFailedToLoad(Ad ad, AdError error) {
    }

    public void onAdExpanded(Ad ad) {
    }

    public void onAdCollapsed(Ad ad) {
    }

    public void onAdDismissed(Ad ad) {
    }
}
