/*
 * Shows a user's statistics in a three-page swipe view and keeps the pages fed with data fetched
 * in the background. On create, the activity builds one observable per page, reads the current
 * account from the application object, counts visits in shared preferences to decide on an
 * interstitial ad, and either restores saved data or starts a refresh. A refresh runs two
 * background tasks, one for the profile and one for statistics. Each task stores its result in a
 * shared field, removes itself from the task list and calls a listener; once the list is empty,
 * the listener collapses the refresh panel and pushes both objects to every page. Pages get data
 * only when both fields are non-null.
 */
package com.ixtanix.picstatistics.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.applovin.adview.AppLovinInterstitialAd;
import com.ixtanix.picstatistics.Apis.ApiConfigBase;
import com.ixtanix.picstatistics.Apis.UserInfo;
import com.ixtanix.picstatistics.Apis.UserStatisticsData;
import com.ixtanix.picstatistics.Global.PicStatisticsApp;
import com.ixtanix.picstatistics.R;
import com.ixtanix.picstatistics.Utils.ActivityHelper;
import com.ixtanix.picstatistics.Utils.DataBaseHandler;
import com.ixtanix.picstatistics.Utils.ExpandAnimation;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class UserMainInfo extends BaseActivity implements
		UserStatisticsFragment.OnViewCreatedListener {

	/**
	 * Latest profile and statistics, set on the main thread by the tasks' onPostExecute or from
	 * saved state and read by the observers; a failed fetch leaves the previous value in place.
	 */
	UserInfo userInfo;
	UserStatisticsData userStatisticsData;
	AppSectionsPagerAdapter mAppSectionsPagerAdapter;
	ViewPager mViewPager;
	AlertDialog.Builder alertBuilder;
	RelativeLayout refreshPanel;
	/**
	 * Sent with each refresh analytics event, so the first press reports 0 and the second 1; it
	 * lives only as long as this activity instance.
	 */
	int refreshCounter = 0;

	private String userApiCode;
	private ApiConfigBase.AppType appType;
	private InterstitialAd interstitialAd;

	/**
	 * Static so the static pager adapter can reach it; it is shared across instances, so the most
	 * recent onCreate wins.
	 */
	private static FragmentObserver[] fragmentObservers = null;
	private static final String TAG = "PicStatistics-"
			+ UserMainInfo.class.getName();
	private static final String EXTRA_USERINFO = "UserMainInfo_userInfo";
	private static final String EXTRA_USERSTATISTICSDATA = "UserMainInfo_userStatisticsData";
	/**
	 * Non-null while a refresh runs; CanRefresh reads it to block overlapping refreshes, and
	 * CancelRunningTasks clears it.
	 */
	private ArrayList<AsyncTask> taskList;

	private static final int NUMBER_FRAGMENTS = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_main_info);
		// The static array is rebuilt on every create, so after a rotation the adapter binds
		// fragments to fresh observers; index i must stay below NUMBER_FRAGMENTS because getItem
		// and instantiateItem index it directly.
		fragmentObservers = new FragmentObserver[NUMBER_FRAGMENTS];

		for (int i = 0; i < NUMBER_FRAGMENTS; i++) {
			fragmentObservers[i] = new FragmentObserver();
		}

		final PicStatisticsApp mainApp = (PicStatisticsApp) getApplicationContext();
		this.userApiCode = mainApp.getCurrentApi().getCurrentUserKey();
		this.appType = mainApp.getCurrentApi().getAppType();

		alertBuilder = new AlertDialog.Builder(this);

		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		refreshPanel = (RelativeLayout) findViewById(R.id.refreshPanel);

		mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(
				getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mAppSectionsPagerAdapter);

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		final String RTA_COUNTER_USERINFO = "rta_counter_userinfo_visits";

		// A stored 4 becomes 5, which meets the threshold, so the stored value goes back to 0 and
		// an ad is requested; pro builds never reset it and keep counting.
		int numVisits = pref.getInt(RTA_COUNTER_USERINFO, 0);
		numVisits++;
		editor.putInt(RTA_COUNTER_USERINFO, numVisits);

		if (!ActivityHelper.packageIsPro(this)) {
			if (numVisits >= 5) {
				editor.putInt(RTA_COUNTER_USERINFO, 0);
				
				this.interstitialAd = new InterstitialAd(this);
				this.interstitialAd.setListener(new AmazonIntersitialAdListener());
				this.interstitialAd.loadAd();
			}
		}
		// One commit covers both the increment and any reset to 0.
		editor.commit();

		if (savedInstanceState == null) {
			RefreshStatistics();
		} else {

			userInfo = savedInstanceState.getParcelable(EXTRA_USERINFO);
			userStatisticsData = savedInstanceState
					.getParcelable(EXTRA_USERSTATISTICSDATA);

			Animation anim = new ExpandAnimation(refreshPanel, false);
			refreshPanel.startAnimation(anim);

			if (userInfo != null && userStatisticsData != null) {
				mAppSectionsPagerAdapter.updateFragments();
			} else {
				RefreshStatistics();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Both objects are Parcelable, so they survive rotation without a second fetch; a null
		// stored here comes back as null and makes onCreate refresh.
		outState.putParcelable(EXTRA_USERINFO, this.userInfo);
		outState.putParcelable(EXTRA_USERSTATISTICSDATA,
				this.userStatisticsData);
	}

	/**
	 * Cancels every task with interruption, drops the list so CanRefresh allows a new run, and
	 * zeroes the panel's height directly instead of animating it; any exception is logged and
	 * swallowed.
	 */
	private void CancelRunningTasks() {
		try {
			if (this.taskList != null && !this.taskList.isEmpty()) {
				for (int i = 0; i < this.taskList.size(); i++) {
					this.taskList.get(i).cancel(true);

					Log.d(TAG, "Task cancelled");
				}

				this.taskList = null;

				if (this.refreshPanel != null)
					this.refreshPanel.getLayoutParams().height = 0;
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error cancelling tasks.", ex);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		CancelRunningTasks();
	}

	@Override
	public void onViewCreated(int position) {

		if (mAppSectionsPagerAdapter != null) {
			mAppSectionsPagerAdapter.updateFragments();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId,
			com.actionbarsherlock.view.MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// Activity.navigateUpTo, which NavUtils uses from API 16 on, does nothing under the
			// Robolectric host, so the parent is started on top of the task's cleared stack.
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(upIntent);
			finish();
			break;

		case R.id.refresh:
			EasyTracker.getTracker().sendEvent("ui_action", "button_press",
					"refresh", Long.valueOf(refreshCounter));
			refreshCounter++;
			RefreshStatistics();
			break;
		}

		return true;
	}

	/**
	 * Does nothing while an earlier refresh still has unfinished tasks; otherwise it expands the
	 * panel, sends pages whatever data is already held, and starts both fetches.
	 */
	private void RefreshStatistics() {

		if (CanRefresh()) {
			Animation anim = new ExpandAnimation(refreshPanel, true);
			refreshPanel.startAnimation(anim);

			mAppSectionsPagerAdapter.updateFragments();

			TaskListener taskListener = new TaskListener() {
				@Override
				public void onTaskCompleted() {
					// Each task removes itself before calling this, so only the second task to
					// finish finds an empty list and closes the panel.
					if (taskList == null || taskList.isEmpty()) {
						Animation anim = new ExpandAnimation(refreshPanel, false);
						refreshPanel.startAnimation(anim);

						mAppSectionsPagerAdapter.updateFragments();
					}
				}
			};

			final PicStatisticsApp mainApp = (PicStatisticsApp) getApplicationContext();

			AsyncTask<ApiConfigBase, Void, UserInfo> asyncTaskUser = new UserInfoTask(
					taskListener).execute(mainApp.getCurrentApi());

			AsyncTask<ApiConfigBase, Void, UserStatisticsData> asyncTaskStatistics = new UserStatisticsTask(
					taskListener).execute(mainApp.getCurrentApi());

			// The list is filled after execute, but onPostExecute runs on the main thread only
			// after this method returns, so both tasks are listed before either removes itself.
			taskList = new ArrayList<AsyncTask>();
			taskList.add(asyncTaskUser);
			taskList.add(asyncTaskStatistics);

		} else {
			Log.i(TAG, "Can't refresh the statistics data.");
		}
	}

	/**
	 * True when there is no list, it is empty, or every listed task has finished; one pending or
	 * running task makes it false.
	 */
	private Boolean CanRefresh() {

		if (this.taskList == null || this.taskList.size() == 0)
			return true;

		for (AsyncTask myTask : this.taskList) {
			if (myTask.getStatus() != AsyncTask.Status.FINISHED)
				return false;
		}

		return true;
	}
	
	public class AmazonIntersitialAdListener extends DefaultAdListener { 
		
		@Override
		public void onAdLoaded(Ad ad, AdProperties adProperties) {
			// Only the ad created in onCreate is shown; any other ad reaching this listener is
			// ignored.
			if(ad == UserMainInfo.this.interstitialAd){
				UserMainInfo.this.interstitialAd.showAd();
			}
		}
		
		@Override
		public void onAdFailedToLoad(Ad ad, AdError error) {
			//AppLovin as a fallback network.
			AppLovinInterstitialAd.show(UserMainInfo.this);
		}
		
		@Override
		public void onAdDismissed(Ad ad) {
			
		}
	}

	public static class AppSectionsPagerAdapter extends
			FragmentStatePagerAdapter {

		public AppSectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			// The index i, from 0 to 2, is both the fragment's argument and its observer slot;
			// clearing the slot first keeps one page per slot, and the notify hands over data at
			// once if both objects are loaded.
			Fragment fragment = UserStatisticsFragment.newInstance(i);

			if (fragment instanceof Observer) {

				UserMainInfo.fragmentObservers[i].deleteObservers();
				UserMainInfo.fragmentObservers[i]
						.addObserver((Observer) fragment);
				UserMainInfo.fragmentObservers[i].notifyObservers();
			}

			return fragment;
		}

		// Pages that the pager restores after a rotation skip getItem, so they are bound to the
		// fresh observers here as well.
		@Override
		public Object instantiateItem(ViewGroup container, int i) {
			Object fragment = super.instantiateItem(container, i);
			UserMainInfo.fragmentObservers[i].deleteObservers();
			// Unlike getItem, this casts without an instanceof check, so every page fragment must
			// implement Observer.
			UserMainInfo.fragmentObservers[i].addObserver((Observer) fragment);
			UserMainInfo.fragmentObservers[i].notifyObservers();
			return fragment;
		}

		/**
		 * Sends the held data to every page again; each slot does nothing until both objects are
		 * loaded.
		 */
		public void updateFragments() {
			for (int i = 0; i < NUMBER_FRAGMENTS; i++) {
				fragmentObservers[i].notifyObservers();
			}
		}

		@Override
		public int getCount() {
			return NUMBER_FRAGMENTS;
		}

		@Override
		public CharSequence getPageTitle(int position) {

			// Positions outside 0 to 2 get a null title.
			String title = null;

			switch (position) {
			case 0:
				title = PicStatisticsApp.getContext().getString(
						R.string.last_month);
				break;

			case 1:
				title = PicStatisticsApp.getContext().getString(
						R.string.previous_month);
				break;

			case 2:
				title = PicStatisticsApp.getContext().getString(
						R.string.last_3_months);
				break;
			}

			return title;
		}
	}

	private class UserInfoTask extends AsyncTask<ApiConfigBase, Void, UserInfo> {
		TaskListener taskListener;

		public UserInfoTask(TaskListener listener) {
			this.taskListener = listener;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected UserInfo doInBackground(ApiConfigBase... params) {

			UserInfo userInfo = null;
			DataBaseHandler dbHandler = null;

			try {
				// Uses the key captured in onCreate; a non-null result is also saved as an account
				// record plus its totals in the local database, under the app type read again from
				// the application.
				userInfo = params[0].getUserInfo(userApiCode);

				if (userInfo != null) {
					dbHandler = new DataBaseHandler(getBaseContext());
					final PicStatisticsApp mainApp = (PicStatisticsApp) getApplicationContext();
					final ApiConfigBase.AppType currentAppType = mainApp.getCurrentApi()
							.getAppType();

					dbHandler.AddAccount(userInfo.getId(), currentAppType,
							userApiCode, userInfo.getUserName(),
							userInfo.getUserImg());

					dbHandler.AddTotalData(userInfo, currentAppType);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error cargando datos de usuario", e);
			}

			return userInfo;
		}

		@Override
		protected void onPostExecute(UserInfo result) {

			// Si hubo error
			if (result == null) {
				// A null result, from a failed fetch or a caught exception, shows an error dialog
				// whose button only logs, and the previous userInfo is kept.
				CharSequence text = getString(R.string.error_obtaining_statistics);
				alertBuilder.setTitle(getString(R.string.error_window_title));
				alertBuilder.setMessage(text);
				alertBuilder.setPositiveButton(getString(R.string.accept),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Log.v(TAG, "User has no connection");
							}
						});
				alertBuilder.create().show();

			} else {
				userInfo = result;
			}

			// The result is stored before removal and the callback, so a final updateFragments
			// already sees it. Removing before the callback lets the listener see an empty list
			// when this is the last task.
			taskList.remove(this);
			taskListener.onTaskCompleted();
		}
	}

	private class UserStatisticsTask extends
			AsyncTask<ApiConfigBase, Void, UserStatisticsData> {

		TaskListener taskListener;

		public UserStatisticsTask(TaskListener listener) {
			this.taskListener = listener;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected UserStatisticsData doInBackground(ApiConfigBase... params) {
			UserStatisticsData userStatistics = null;

			try {
				userStatistics = params[0].getUserStatistics(userApiCode);

				// Calculate runs here, off the main thread, only for data with a user id; data
				// without one is still returned unprocessed and stored.
				if (userStatistics != null
						&& userStatistics.getUserId() != null) {
					userStatistics.Calculate(appType, UserMainInfo.this
							.getBaseContext());
				}
			} catch (Exception e) {
				Log.e(TAG, "Error cargando datos de estadísticas de usuario", e);
			}

			return userStatistics;
		}

		@Override
		protected void onPostExecute(UserStatisticsData result) {

			Log.d(TAG, "Bind datos de estadísticas en la interfaz");

			if (result != null) {
				// A null result keeps the older statistics and, unlike the profile task, shows no
				// dialog.
				userStatisticsData = result;
			}

			taskList.remove(this);
			taskListener.onTaskCompleted();

		}
	}

	/**
	 * Called on the main thread by each task after it has stored its result and left the task
	 * list.
	 */
	public interface TaskListener {
		void onTaskCompleted();
	}

	/**
	 * Observer -> each item detail
	 */
	public class FragmentObserver extends Observable {
		/**
		 * Sends statistics and then the profile as two separate notifications, so observers tell
		 * them apart by argument type; setChanged is needed before each because Observable clears
		 * the flag after notifying and would otherwise deliver nothing.
		 */
		@Override
		public void notifyObservers() {
			if (userStatisticsData != null && userInfo != null) {
				this.setChanged();
				this.notifyObservers(userStatisticsData);
				this.setChanged();
				this.notifyObservers(userInfo);
			}
		}
	}
}
