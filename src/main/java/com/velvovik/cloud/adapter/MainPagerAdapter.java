/*
 * Supplies the main screen's tabs to a FragmentPagerAdapter, with a title and an icon per page for
 * the IconPagerAdapter indicator. Each getItem call builds a new fragment for its position.
 */
package com.velvovik.cloud.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velvovik.cloud.fragmentitem.ContactFragment;
import com.velvovik.cloud.fragmentitem.DialogFragment;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.fragmentitem.SettingFragment;
import com.viewpagerindicator.IconPagerAdapter;

/**
 * The four tabs of the main screen: 0 dialogs, 1 libraries, 2 contacts, 3 settings. The pager
 * tags each page "android:switcher:&lt;pager id&gt;:&lt;position&gt;".
 */
public class MainPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
    private final String[] titles;
    private final int[] icons;

    public MainPagerAdapter(FragmentManager fm, String[] titles, int[] icons) {
        super(fm);
        this.titles = titles;
        this.icons = icons;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 to 2 pick their own fragment; any other position, 3 included, gets a
        // SettingFragment.
        switch (position) {
            case 0:
                return new DialogFragment();
            case 1:
                return new LibraryFragment();
            case 2:
                return new ContactFragment();
            default:
                return new SettingFragment();
        }
    }

    @Override
    public int getCount() {
        // The page count follows the icon array, so icons holds exactly one entry per page.
        return icons.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The modulo repeats titles when there are fewer titles than pages: with two titles and
        // four icons, page 3 gets the title at index 1.
        return titles[position % titles.length];
    }

    @Override
    public int getIconResId(int position) {
        return icons[position];
    }
}
