/*
 * Passing b before a reverses Integer.compare's ascending order, so 5 likes plus 2 comments sort
 * before 6 likes plus 0.
 */
package com.ixtanix.picstatistics.Apis;

import java.util.Comparator;

/**
 * Orders photos by likes plus comments, most first.
 */
public class MediaCounterDataComparator implements Comparator<MediaCounterData> {

    @Override
    public int compare(MediaCounterData a, MediaCounterData b) {
        return Integer.compare(b.getNumberLikes() + b.getNumberComments(), a.getNumberLikes() + a.getNumberComments());
    }
}
