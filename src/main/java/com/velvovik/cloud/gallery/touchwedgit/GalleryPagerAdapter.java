/*
 * Pager adapter that creates one full-size ImageLoadLayout page per item and, whenever a page
 * becomes primary, hands that page's image view to the GalleryViewPager as its edge controller, so
 * touch gating follows the visible image; binding and selection tracking come from
 * ItemPagerAdapter.
 */
package com.velvovik.cloud.gallery.touchwedgit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velvovik.cloud.gallery.widget.ImageLoadLayout;

import java.util.ArrayList;

public class GalleryPagerAdapter<T> extends ItemPagerAdapter<T> {

    private View.OnClickListener clickListener;

    public GalleryPagerAdapter(Context context, ArrayList<T> items, int targetPosition, int itemMode, View.OnClickListener clickListener) {
        super(context, items, targetPosition);
        this.itemMode = itemMode;
        this.clickListener = clickListener;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object obj) {
        // Super runs first, so its resetScale reaches the old page before the controller is
        // swapped to the new one.
        super.setPrimaryItem(container, position, obj);
        ((GalleryViewPager) container).edgeController = ((ImageLoadLayout) obj).getImageView();
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position) {
        ImageLoadLayout layout = new ImageLoadLayout(context, clickListener);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setTag("iv" + position);
        viewGroup.addView(layout);

        return layout;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page stale, so notifyDataSetChanged rebuilds all pages.
        return POSITION_NONE;
    }
}
