/*
 * Reports whether the package is the pro edition; it answers false for any activity.
 */
package com.ixtanix.picstatistics.Utils;

import android.app.Activity;

public class ActivityHelper {

    public static boolean packageIsPro(Activity activity){
        return false;
    }
}
