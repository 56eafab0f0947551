// Stand-in for android.support.v4.app.FragmentPagerAdapter (pages tagged "android:switcher:<viewId>:<position>")
package android.support.v4.app;

import android.support.v4.b.p;
import android.support.v4.b.y;

public abstract class FragmentPagerAdapter extends y {

    public FragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public abstract Fragment getItem(int position);

    @Override
    public abstract int getCount();

    @Override
    public p a(int position) {
        return getItem(position);
    }

    @Override
    public int b() {
        return getCount();
    }
}
