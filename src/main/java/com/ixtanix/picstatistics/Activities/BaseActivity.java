/*
 * Base activity that adds analytics tracking and, for non-pro installs, a banner ad inside an
 * optional banner_container layout. onStart finds the container and, unless the package is pro,
 * waits for the next global layout. onGlobalLayout unregisters itself, creates an Amazon AdLayout
 * sized from the display metrics, starts loading it, and schedules a refresh every
 * refreshInterval. The AdListener callbacks record whether the last Amazon ad loaded; on a failure
 * the Amazon banner is replaced by an AppLovin banner, at most once. onDestroy removes the refresh
 * callback and destroys the Amazon banner.
 */
package com.ixtanix.picstatistics.Activities;

import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.ixtanix.picstatistics.R;
import com.ixtanix.picstatistics.Utils.ActivityHelper;
import com.google.analytics.tracking.android.EasyTracker;

public class BaseActivity extends SherlockFragmentActivity  implements AdListener, ViewTreeObserver.OnGlobalLayoutListener 
{
	static final String TAG = "PicStatistics-" + BaseActivity.class.getName();
	
	//ADS
	private LinearLayout bannerLayout = null;
	AppLovinAdView appAdView = null;
	private AdLayout amazonBanner = null;
	private boolean amazonAdEnabled = false;
	private Runnable amazonAdRunnable = null;
	Handler refreshAmazonAdHandler = new Handler();
	private int refreshInterval = 60000; // 60 seconds to refresh the ads
	/**
	 * Set true by onAdLoaded and false when a refresh starts, so refreshAd only reloads after the
	 * previous load succeeded, and never while one is pending or after one failed.
	 */
	private boolean amazonAdLoaded = false;	

	/**
	 * Converts dp to pixels with the display density and compares the result with the screen
	 * width. Example: at density 2.0, 320 dp becomes 640 px, which fits on a 720 px wide screen.
	 */
	protected boolean canFit(int widthdp)
	{
	    int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthdp, 
	            getResources().getDisplayMetrics());
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    return metrics.widthPixels >= width;
	}
	
	protected void onStart() {
	    super.onStart();
	    //Google Analytics
	    EasyTracker.getInstance().activityStart(this);
	    Log.v(TAG, "onStart Activity");
	    
	    bannerLayout = (LinearLayout)findViewById(R.id.banner_container);
		
		// Layouts without banner_container get no ads at all, and pro installs hide the container.
		if (bannerLayout != null)
		{
			if (ActivityHelper.packageIsPro(this))
			{
				bannerLayout.setVisibility(View.GONE);
			}
			else
			{		
				// Ad setup is deferred to onGlobalLayout, after the container has been laid out.
				ViewTreeObserver vto = bannerLayout.getViewTreeObserver(); 
				vto.addOnGlobalLayoutListener(this); 
			}
		}
	    
	    
	  }

	@Override
	  protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	    Log.v(TAG, "onStop Activity");
	    
	  }
	
	
	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
		 // We remove the refresh callback
		 if (refreshAmazonAdHandler != null && amazonAdRunnable != null)
			 refreshAmazonAdHandler.removeCallbacks(amazonAdRunnable);
		 
		 if (amazonBanner != null)
		 {
			 amazonBanner.destroy();
			 amazonBanner = null;
		 }
		 if (appAdView != null)
			 appAdView = null; 
	 }
	 
	 private void refreshAd()
	 {
		 if (amazonBanner != null && amazonAdLoaded)	{
			 Log.v(TAG, "Refreshing amazon ad");
			 amazonAdLoaded = false;
			 amazonBanner.loadAd(new AdTargetingOptions().enableGeoLocation(true));
		 }
	 }
	@Override
	public void onAdLoaded(Ad ad, AdProperties adProperties) {	
		amazonAdLoaded = true;
		
	}

	@Override
	public void onAdDismissed(Ad ad) {		
	}

	@Override
	public void onAdExpanded(Ad ad) {
	}

	@Override
	public void onAdCollapsed(Ad ad) {
	}

	@Override
	public void onAdFailedToLoad(Ad ad, AdError error) {		
		Log.w(TAG, error.getMessage());
		// We check the failing add
		amazonAdEnabled = false;
		// appAdView is only null before the first failure, so the AppLovin fallback is created
		// once; later failures only log and clear amazonAdEnabled.
		if (appAdView == null)
		{
			if (amazonBanner != null)
			{
				bannerLayout.removeView(amazonBanner);
				amazonBanner.destroy();
			}
			AppLovinSdk sdk = AppLovinSdk.getInstance(this);
			appAdView = new AppLovinAdView(sdk, AppLovinAdSize.BANNER, this);
			appAdView.loadNextAd();		
			bannerLayout.addView(appAdView);
		}
		
		
	}

	@Override
	public void onGlobalLayout() 
	{		
		// The listener is removed first so setup runs for one layout pass. onStart registers it
		// again on every start, and the amazonBanner null check keeps a second banner from being
		// added. removeOnGlobalLayoutListener only exists from API 16; older devices throw
		// NoSuchMethodError and use the deprecated name.
		try { 
		    // API 16 onwards 
			bannerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this); 
		} catch (NoSuchMethodError e) { 
		    // Deprecated as of API 16. 
			bannerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
		} 
		
		if (amazonBanner == null){
			// AMAZON AD SET UP
			AdSize adsize = AdSize.SIZE_AUTO;
			ViewGroup.LayoutParams adParams = new ViewGroup.LayoutParams(  
			        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			boolean isLandscape = metrics.widthPixels > metrics.heightPixels;
			if (isLandscape)
			{
				LinearLayout.LayoutParams lLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				bannerLayout.setLayoutParams(lLayoutParams);
				// Landscape picks the size from the screen height. Example: a height of 600 px
				// gives 320x50, and a height under 320 px gives 300x50. At least 720 px tall and
				// 1024 px wide reverts to SIZE_AUTO. Portrait always keeps SIZE_AUTO.
				if (metrics.heightPixels < 320)
				{
					adsize = AdSize.SIZE_300x50;
				}
				else if (metrics.heightPixels >= 320 && metrics.heightPixels < 1024)
				{
					adsize = AdSize.SIZE_320x50;
				}
				else if (metrics.heightPixels >= 1024)
				{
					adsize = AdSize.SIZE_1024x50;
				}
				if (metrics.heightPixels >= 720 && metrics.widthPixels >= 1024)
				{
					adsize = AdSize.SIZE_AUTO;
				}
			}
			amazonBanner = new AdLayout(this, adsize);
			amazonBanner.setLayoutParams(adParams);
			amazonBanner.setListener(this);
			bannerLayout.addView(amazonBanner);			
			// We try to load amazon ad
			amazonBanner.loadAd(new AdTargetingOptions().enableGeoLocation(true));
			amazonAdEnabled = true;
			
			amazonAdRunnable = new Runnable() {
      		  @Override
      		  public void run() {
      		    // Code here will run in UI thread
      		    refreshAd();
      		    // Posts itself again, so it runs every refreshInterval until onDestroy removes it.
      		    refreshAmazonAdHandler.postDelayed(this, refreshInterval);
      		  }
      		};
      		
      		// Runs every refreshInterval (60000 ms), posting itself again each time. onDestroy
      		// removes it so it cannot run after teardown.
      		refreshAmazonAdHandler.postDelayed(amazonAdRunnable, refreshInterval);
		}
		
	}    
}
