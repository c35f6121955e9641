/*
 * Supplies the image display options used by default; CustomDisplayImageOptions implements it.
 */
package com.ixtanix.picstatistics.Utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public interface DisplayImageOptionsFactory {
    DisplayImageOptions DefaultDisplayImageOptions();
}
