/*
 * Like MediaCounterDataComparator, this swaps a and b so that higher sums of likes plus comments
 * come first.
 */
package com.ixtanix.picstatistics.Apis;

import java.util.Comparator;

/**
 * Orders admirers by likes plus comments, most first.
 */
public class UserCounterDataComparator implements Comparator<UserCounterData> {

    @Override
    public int compare(UserCounterData a, UserCounterData b) {
        return Integer.compare(b.getLikes() + b.getComments(), a.getLikes() + a.getComments());
    }
}
