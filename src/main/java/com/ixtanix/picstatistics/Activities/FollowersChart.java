/*
 * Reads the stored snapshots of one user for a time range and draws them as a two-line chart. The
 * user id, app type and the two timestamps come in as Intent extras. The activity only loads the
 * list and hands it to ChartView, which plots the points left to right in list order. onDraw works
 * out the whole layout again from the view's current size on every pass. Followers and followings
 * share one vertical scale, running from the smallest to the largest of both counts.
 */
package com.ixtanix.picstatistics.Activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.ixtanix.picstatistics.Apis.ApiConfigBase;
import com.ixtanix.picstatistics.Apis.UserInfoDB;
import com.ixtanix.picstatistics.R;
import com.ixtanix.picstatistics.Utils.DataBaseHandler;
import com.ixtanix.picstatistics.Utils.DateHelper;

import java.util.ArrayList;

/**
 * Draws a user's followers and followings over the stored snapshots of a period.
 */
public class FollowersChart extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Bundle extras = getIntent().getExtras();
		DataBaseHandler dbHandler = new DataBaseHandler(this);
		ArrayList<UserInfoDB> snapshots = dbHandler.GetTotalDataByDateRange(extras.getString("USER_ID"),
				(ApiConfigBase.AppType) extras.getSerializable("APP_TYPE"),
				extras.getLong("INITIAL_TIMESTAMP"), extras.getLong("END_TIMESTAMP"));
		setContentView(new ChartView(this, snapshots));
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// The action bar's home button acts as back. True is returned for every item, so every
		// menu item counts as handled.
		if (item.getItemId() == android.R.id.home)
			onBackPressed();
		return true;
	}

	/**
	 * Two lines, one point per snapshot, spread evenly from left to right with the day under each.
	 */
	static class ChartView extends View
	{
		/**
		 * Each line's color is also used for its legend square, so changing one of these changes
		 * both.
		 */
		static final int FOLLOWERS_COLOR = Color.rgb(0x1E, 0x88, 0xE5);
		static final int FOLLOWINGS_COLOR = Color.rgb(0xE5, 0x39, 0x35);
		final ArrayList<UserInfoDB> snapshots;
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Every pixel size is multiplied by the display density, so margins, text and strokes keep
		 * the same physical size on any screen.
		 */
		final float density;

		ChartView(Context context, ArrayList<UserInfoDB> snapshots)
		{
			super(context);
			this.snapshots = snapshots;
			density = context.getResources().getDisplayMetrics().density;
			setBackgroundColor(Color.WHITE);
			paint.setTextSize(12 * density);
			paint.setStrokeWidth(2 * density);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			// The plot area leaves one margin on the left, right and bottom, and two at the top
			// for the legend row at half a margin. At density 2 the margin is 80 px and the plot
			// starts 160 px down.
			float margin = 40 * density;
			float left = margin, top = 2 * margin, right = getWidth() - margin, bottom = getHeight() - margin;

			// Legend
			paint.setColor(FOLLOWERS_COLOR);
			canvas.drawRect(left, margin / 2, left + 12 * density, margin / 2 + 12 * density, paint);
			canvas.drawText(getContext().getString(R.string.followers), left + 16 * density, margin / 2 + 12 * density, paint);
			paint.setColor(FOLLOWINGS_COLOR);
			canvas.drawRect(getWidth() / 2, margin / 2, getWidth() / 2 + 12 * density, margin / 2 + 12 * density, paint);
			canvas.drawText(getContext().getString(R.string.followings), getWidth() / 2 + 16 * density, margin / 2 + 12 * density, paint);

			paint.setColor(Color.DKGRAY);
			canvas.drawLine(left, bottom, right, bottom, paint);
			canvas.drawLine(left, top, left, bottom, paint);
			// The legend and axes are drawn even with no snapshots. Returning here keeps min and
			// max from being used at their starting sentinel values.
			if (snapshots.isEmpty())
				return;

			int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
			for (UserInfoDB snapshot : snapshots)
			{
				min = Math.min(min, Math.min(snapshot.getNumFollowers(), snapshot.getNumFollowings()));
				max = Math.max(max, Math.max(snapshot.getNumFollowers(), snapshot.getNumFollowings()));
			}
			canvas.drawText(String.valueOf(max), 4 * density, top, paint);
			canvas.drawText(String.valueOf(min), 4 * density, bottom, paint);

			// With a single snapshot stepX is 0, so its point sits on the left axis instead of
			// causing a division by zero. Five snapshots across 400 px give a stepX of 100 px.
			float stepX = snapshots.size() > 1 ? (right - left) / (snapshots.size() - 1) : 0;
			// Taking the max with 1 keeps a flat series from dividing by zero; all its points then
			// lie on the bottom axis. With min 100, max 300 and a 400 px tall plot, each unit is 2
			// px.
			float scaleY = (bottom - top) / Math.max(max - min, 1);
			for (int i = 0; i < snapshots.size(); i++)
			{
				UserInfoDB snapshot = snapshots.get(i);
				float x = left + i * stepX;
				paint.setColor(Color.DKGRAY);
				canvas.drawText(DateHelper.ConvertToDateTextOnlyDayMonth(snapshot.getTimeStamp()), x - 16 * density, bottom + 16 * density, paint);
				// Despite its name, followers is a loop index: pass 0 draws the followers line and
				// pass 1 the followings line.
				for (int followers = 0; followers < 2; followers++)
				{
					paint.setColor(followers == 0 ? FOLLOWERS_COLOR : FOLLOWINGS_COLOR);
					float y = bottom - (value(snapshot, followers == 0) - min) * scaleY;
					canvas.drawCircle(x, y, 3 * density, paint);
					// The previous point's y is recomputed from its snapshot rather than stored,
					// so each segment joins two consecutive points of the same line.
					if (i > 0)
						canvas.drawLine(x - stepX, bottom - (value(snapshots.get(i - 1), followers == 0) - min) * scaleY, x, y, paint);
				}
			}
		}

		private static int value(UserInfoDB snapshot, boolean followers)
		{
			return followers ? snapshot.getNumFollowers() : snapshot.getNumFollowings();
		}
	}
}
