/*
 * Shows a ViewPager with one AppTypeFragment page per AppType value and titles naming each
 * platform. The page position maps to an AppType by ordinal, so the order of the enum decides the
 * order of the pages.
 */
package com.ixtanix.picstatistics.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.ixtanix.picstatistics.Apis.ApiConfigBase.AppType;
import com.ixtanix.picstatistics.R;

/**
 * Launcher: one page of accounts per app type.
 */
public class MainActivity extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new AppTypePagerAdapter(getSupportFragmentManager()));
	}

	class AppTypePagerAdapter extends FragmentPagerAdapter
	{
		public AppTypePagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			return AppTypeFragment.newInstance(AppType.fromOrdinal(position));
		}

		@Override
		public int getCount()
		{
			return AppType.values().length;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// Every type other than INSTAGRAM gets the EyeEm title, so another AppType would need
			// its own branch here.
			return getString(AppType.fromOrdinal(position) == AppType.INSTAGRAM ? R.string.instagram : R.string.eyeem);
		}
	}
}
