// Stand-in for the Amazon Mobile Ads SDK, which cannot be had here: no network, no real ads.
package com.amazon.device.ads;

public class AdProperties {
}
