// Stand-in for com.viewpagerindicator.TabPageIndicator (tabs from the pager's titles and icons, per-tab badge count)
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
    private final LinearLayout tabLayout;
    private final SparseIntArray badgeCounts = new SparseIntArray();
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int selectedTabIndex;
    private boolean withAnimation = true;

    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps only change the pager's page; the library also reports a tap on the
            // already-selected tab to a reselect listener, which this stub lacks.
            int newSelected = (Integer) view.getTag();
            viewPager.setCurrentItem(newSelected, withAnimation);
        }
    };

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    /**
     * attrs reach only the HorizontalScrollView; the library's tab style attribute is never
     * applied to the tabs built here.
     */
    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabLayout = new LinearLayout(context);
        addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager view) {
        if (viewPager == view) {
            return;
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = view;
        view.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setWithAnimation(boolean withAnimation) {
        this.withAnimation = withAnimation;
    }

    /** Shows count as the badge of the given tab; 0 hides it. */
    public void setBadgeCount(int tab, int count) {
        badgeCounts.put(tab, count);
        if (tab >= 0 && tab < tabLayout.getChildCount()) {
            updateBadge(tabLayout.getChildAt(tab), count);
        }
    }

    public void notifyDataSetChanged() {
        tabLayout.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        IconPagerAdapter iconAdapter = adapter instanceof IconPagerAdapter ? (IconPagerAdapter) adapter : null;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            addTab(i, title != null ? title : "", iconAdapter != null ? iconAdapter.getIconResId(i) : 0);
        }
        if (selectedTabIndex >= count) {
            selectedTabIndex = Math.max(0, count - 1);
        }
        setCurrentItem(selectedTabIndex);
        requestLayout();
    }

    private void addTab(int index, CharSequence text, int iconResId) {
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;
        FrameLayout tab = new FrameLayout(context);
        tab.setTag(index);
        tab.setFocusable(true);
        tab.setOnClickListener(tabClickListener);

        TextView label = new TextView(context);
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        label.setDuplicateParentStateEnabled(true);
        label.setPadding(0, (int) (4 * density), 0, (int) (4 * density));
        if (iconResId != 0) {
            label.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
        }
        tab.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView badge = new TextView(context);
        badge.setTextSize(10);
        badge.setTextColor(0xffffffff);
        badge.setBackgroundColor(0xffe53935);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding((int) (4 * density), 0, (int) (4 * density), 0);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        badgeParams.leftMargin = (int) (16 * density);
        badgeParams.topMargin = (int) (2 * density);
        tab.addView(badge, badgeParams);
        updateBadge(tab, badgeCounts.get(index));

        tabLayout.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    private void updateBadge(View tab, int count) {
        TextView badge = (TextView) ((ViewGroup) tab).getChildAt(1);
        badge.setText(String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Unlike the library, this does not scroll the bar to bring the selected tab into view; it
     * only flags the tabs' selected state.
     */
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        selectedTabIndex = item;
        viewPager.setCurrentItem(item, withAnimation);
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            tabLayout.getChildAt(i).setSelected(i == item);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }
}
