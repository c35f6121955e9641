/*
 * Shared settings used across the app's packages.
 */
package com.ixtanix.picstatistics.Utils;

public class Constants {
    public static final int NumberItemListTop = 50;
    /**
     * DataBaseHandler returns this sentinel from its follower and following range methods when the
     * range has no rows.
     */
    public static final int NoIntegerValue = -9999;
    public static final String PREF_NAME = "PicstatisticsPref";
    public static final int NumberThreads = 5;

    public static final String MMAdsApiId = "145751";
}
