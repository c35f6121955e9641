// Stand-in for the Amazon Mobile Ads SDK, which cannot be had here: no network, no real ads.
package com.amazon.device.ads;

public enum AdSize {
    SIZE_AUTO, SIZE_300x50, SIZE_320x50, SIZE_1024x50
}
