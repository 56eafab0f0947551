// Stand-in for com.viewpagerindicator.IconPagerAdapter (a pager adapter that gives each tab an icon)
package com.viewpagerindicator;

public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
