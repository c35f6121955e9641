/*
 * Reads a list of MediaCounterData from the starting Intent and shows one row per photo with its
 * likes, comments and thumbnail. ItemAdapter fills the rows, reusing recycled row views. It passes
 * image loading to the shared image loader, which fades an image in the first time it is shown.
 */
package com.ixtanix.picstatistics.Activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.ixtanix.picstatistics.Apis.MediaCounterData;
import com.ixtanix.picstatistics.R;
import com.ixtanix.picstatistics.Utils.AnimateFirstDisplayListener;
import com.ixtanix.picstatistics.Utils.CustomDisplayImageOptions;

import java.util.ArrayList;

/**
 * Lists the MediaCounterData entries passed in the starting Intent, showing thumbnail, likes and
 * comments.
 */
public class MediaCounterListActivity extends ListImageBaseActivity
{
	static final String TAG = "PicStatistics-" + MediaCounterListActivity.class.getName();
	/**
	 * The caller must store an ArrayList of parcelable MediaCounterData under this key.
	 */
	public static final String PARAM_MEDIACOUNTERDATA = "com.ixtanix.picstatistics.PARAM_MEDIACOUNTERDATA";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.users_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ArrayList<MediaCounterData> mediaArray = getIntent().getParcelableArrayListExtra(PARAM_MEDIACOUNTERDATA);
		// Without the extra the list view gets no adapter, so the screen shows the bare layout and
		// only a log line records why.
		if (mediaArray != null)
		{
			listView = (ListView) findViewById(R.id.mainListView);
			listView.setAdapter(new ItemAdapter(mediaArray));
		}
		else
		{
			Log.e(TAG, "No media passed to the list");
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// Home acts as back, and every menu item reports as handled.
		if (item.getItemId() == android.R.id.home)
			onBackPressed();
		return true;
	}

	class ItemAdapter extends ArrayAdapter<MediaCounterData>
	{
		/**
		 * All rows of this adapter share one options factory and one fade-in listener.
		 */
		private final CustomDisplayImageOptions optionsFactory = new CustomDisplayImageOptions();
		private final AnimateFirstDisplayListener animateFirstListener = new AnimateFirstDisplayListener();

		public ItemAdapter(ArrayList<MediaCounterData> list)
		{
			super(MediaCounterListActivity.this, R.layout.list_counter_item, list);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			// A new row is inflated only when the list has none to recycle. A recycled row keeps
			// its views, and all three of them are overwritten below.
			if (view == null)
				view = getLayoutInflater().inflate(R.layout.list_counter_item, parent, false);

			MediaCounterData media = getItem(position);
			((TextView) view.findViewById(R.id.itemNumLikes)).setText(String.valueOf(media.getNumberLikes()));
			((TextView) view.findViewById(R.id.itemNumComments)).setText(String.valueOf(media.getNumberComments()));
			// The listener's set of shown URLs is static, so a thumbnail already faded in anywhere
			// else in the app appears here at once.
			imageLoader.displayImage(media.getThumbnailUrl(), (ImageView) view.findViewById(R.id.itemImage),
					optionsFactory.DefaultDisplayImageOptions(), animateFirstListener);
			return view;
		}
	}
}
