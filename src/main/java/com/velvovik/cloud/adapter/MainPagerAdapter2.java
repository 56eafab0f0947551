package com.velvovik.cloud.adapter;

import android.support.v4.b.p;
import android.support.v4.b.u;
import android.support.v4.b.y;

import com.velvovik.cloud.fragmentitem.FirstTabFragment;
import com.velvovik.cloud.fragmentitem.FourthTabFragment;
import com.velvovik.cloud.fragmentitem.SecondTabFragment;
import com.velvovik.cloud.fragmentitem.ThirdTabFragment;

public class MainPagerAdapter2 extends y {

	public MainPagerAdapter2(u fm) {
		super(fm);
	}

	/**
	 * Returns 4, one per case in a; changing it needs a matching case there.
	 */
	@Override
	public int b() {
		return 4;
	}

	/**
	 * Builds a new instance for positions 0 to 3; any other position gets a plain p.
	 */
	@Override
	public p a(int position) {
		p result;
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
			result = new p();
			break;
		}
		return result;
	}

}
