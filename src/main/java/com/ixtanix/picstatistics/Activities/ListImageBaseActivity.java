/*
 * Gives list activities a ListView field that subclasses assign and the shared image loader that
 * their row adapters use.
 */
package com.ixtanix.picstatistics.Activities;

import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Base for activities that show a list whose rows load their images with the image loader.
 */
public class ListImageBaseActivity extends BaseActivity
{
	protected ListView listView;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
}
