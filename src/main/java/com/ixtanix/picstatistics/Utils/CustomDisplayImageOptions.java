/*
 * Builds the default image display options. A loader drawable shows while an image loads, and a
 * placeholder image shows for empty URIs and failed loads. Each loaded image is cached both in
 * memory and on disk.
 */
package com.ixtanix.picstatistics.Utils;

import com.ixtanix.picstatistics.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class CustomDisplayImageOptions implements DisplayImageOptionsFactory {

    @Override
    public DisplayImageOptions DefaultDisplayImageOptions(){

        return new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.loader)
                .showImageForEmptyUri(R.drawable.image)
                .showImageOnFail(R.drawable.image)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

    }

}
