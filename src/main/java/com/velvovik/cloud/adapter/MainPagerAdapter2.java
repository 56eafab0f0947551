package com.velvovik.cloud.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velvovik.cloud.fragmentitem.FirstTabFragment;
import com.velvovik.cloud.fragmentitem.FourthTabFragment;
import com.velvovik.cloud.fragmentitem.SecondTabFragment;
import com.velvovik.cloud.fragmentitem.ThirdTabFragment;

public class MainPagerAdapter2 extends FragmentPagerAdapter {

	public MainPagerAdapter2(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Returns 4, one per case in getItem; changing it needs a matching case there.
	 */
	@Override
	public int getCount() {
		return 4;
	}

	/**
	 * Builds a new instance for positions 0 to 3; any other position gets a plain Fragment.
	 */
	@Override
	public Fragment getItem(int position) {
		Fragment result;
		switch (position) {
		case 0:
			result = new FirstTabFragment();
			break;
		case 1:
			result = new SecondTabFragment();
			break;
		case 2:
			result = new ThirdTabFragment();
			break;
		case 3:
			result = new FourthTabFragment();
			break;
		default:
			result = new Fragment();
			break;
		}
		return result;
	}

}
