/*
 * Shows a list of users with their like and comment counts, taken from a parcelable list passed in
 * the PARAM_USERCOUNTERDATA intent extra. onCreate sets the layout, enables the up arrow, and
 * binds an ItemAdapter over that list. If the extras are missing or fail to load, no adapter is
 * set and the list stays empty. listView and imageLoader come from ListImageBaseActivity, and the
 * up arrow acts like the back button.
 */
package com.ixtanix.picstatistics.Activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixtanix.picstatistics.Apis.UserCounterData;
import com.ixtanix.picstatistics.R;
import com.ixtanix.picstatistics.Utils.AnimateFirstDisplayListener;
import com.ixtanix.picstatistics.Utils.CustomDisplayImageOptions;
import com.ixtanix.picstatistics.Utils.DisplayImageOptionsFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;

public class CounterListActivity extends ListImageBaseActivity
{
	static final String TAG = "PicStatistics-" + CounterListActivity.class.getName();
	public static final String PARAM_USERCOUNTERDATA = "com.ixtanix.picstatistics.PARAM_USERCOUNTERDATA";
	
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.users_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			try
			{
 				// Any exception while reading the extra or binding the adapter is caught and
 				// logged, leaving the list without an adapter.
 				ArrayList<UserCounterData> usersArray = extras.getParcelableArrayList(PARAM_USERCOUNTERDATA);
				
				listView = (ListView) findViewById(R.id.mainListView);
				listView.setAdapter(new ItemAdapter(usersArray));
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error loading extra params", e);
			}
		}
	}
	

	
	/*************** MENU ***********************/
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.simple, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The up arrow closes the screen like the back button. The method returns true for
				// every item, marking each one as handled.
				onBackPressed();
				break;
			default:
				break;
		}
		return true;
	}
	
	class ItemAdapter extends BaseAdapter 
	{
		/**
		 * getCount calls size() without a null check, so the adapter needs a non-null list.
		 */
		final ArrayList<UserCounterData> listItems;
		final DisplayImageOptionsFactory optionsFactory;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		
		public ItemAdapter(ArrayList<UserCounterData> list)
		{
			listItems = list;
			optionsFactory = new CustomDisplayImageOptions();
		}
		
		public int getCount()
		{
			return listItems.size();
		}
		
		public Object getItem(int position)
		{
			return position;
		}
		
		public long getItemId(int position)
		{
			return position;
		}
		
		/**
		 * Recycled rows reuse their ViewHolder tag; new rows are inflated with the activity's
		 * inflater and looked up once.
		 */
		public View getView(int position, View view, ViewGroup parent)
		{
			ViewHolder viewHolder;
			if (view == null)
			{
				view = getLayoutInflater().inflate(R.layout.list_counter_item, parent, false);
				
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) view.findViewById(R.id.itemTitle);
				viewHolder.image = (ImageView) view.findViewById(R.id.itemImage);
				viewHolder.numLikes = (TextView) view.findViewById(R.id.itemNumLikes);
				viewHolder.numComments = (TextView) view.findViewById(R.id.itemNumComments);
				
				view.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) view.getTag();
			}
			
			UserCounterData userCounterData = listItems.get(position);
			
			// Null entries are skipped, so no text or image is bound for them.
			if (userCounterData != null)
			{
				viewHolder.title.setText(userCounterData.getUserName());
				viewHolder.numLikes.setText(String.valueOf(userCounterData.getLikes()));
				viewHolder.numComments.setText(String.valueOf(userCounterData.getComments()));
				// The image view's tag holds the URL of the picture being loaded into it, which
				// then loads asynchronously with default options.
				viewHolder.image.setTag(userCounterData.getUserImg());
				//Loading image with ImageLoader util
				DisplayImageOptions options = optionsFactory.DefaultDisplayImageOptions();
				imageLoader.displayImage(userCounterData.getUserImg(), viewHolder.image, options, animateFirstListener);
			}
			
			return view;
		}
		
		private class ViewHolder
		{
			public TextView title;
			public ImageView image;
			public TextView numLikes;
			public TextView numComments;
		}	
	}
}
