/*
 * Base PagerAdapter over an item list whose pages are ImageLoadLayout views bound lazily: setData
 * runs only when a page becomes primary, not when it is created. selectedPosition skips rebinding
 * the page already shown, and targetPosition, while not -1, blocks binding of any page but the
 * initial target. Each new selection resets the previous image's zoom and notifies the optional
 * listener; no pager state is saved.
 */
package com.velvovik.cloud.gallery.touchwedgit;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.velvovik.cloud.gallery.widget.ImageLoadLayout;

import java.util.ArrayList;

public class ItemPagerAdapter<T> extends PagerAdapter {

    protected int selectedPosition =  -1;
    /**
     * E.g. target 5: primary calls for pages 0 to 4 while the pager moves there bind nothing.
     */
    protected int targetPosition =  -1;
    protected final ArrayList<T> items;
    protected final Context context;
    protected int itemMode;

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setOnPageSelectedListener(OnPageSelectedListener listener){
        this.pageSelectedListener = listener;
    }

    protected OnPageSelectedListener pageSelectedListener;

    public interface OnPageSelectedListener{
        void onPageSelected(int position);
    }

    public ItemPagerAdapter(Context context, ArrayList<T> items, int targetPosition) {
        this.items = items;
        this.context = context;
        this.targetPosition = targetPosition;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object obj) {
        super.setPrimaryItem(container, position, obj);
        // Repeat calls for the page already bound return early so its data is not set again.
        if (selectedPosition == position){
            return;
        }

        if (targetPosition != -1 && targetPosition != position){
            return;
        }

        // Requires obj to be an ImageLoadLayout and the container a GalleryViewPager; other types
        // fail the cast.
        ImageLoadLayout layout = (ImageLoadLayout) obj;
        layout.setData(items.get(position), itemMode);
        // Still the image view of the previously shown page here
        if (((GalleryViewPager) container).edgeController != null) {
            ((GalleryViewPager) container).edgeController.resetScale();
        }

        selectedPosition = position;
        // Cleared once reached, so later swipes bind any page.
        targetPosition = -1;

        if (pageSelectedListener != null){
            pageSelectedListener.onPageSelected(selectedPosition);
        }
    }

    @Override
    public void startUpdate(ViewGroup viewgroup) {
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        container.removeView((View) obj);
    }

    @Override
    public void finishUpdate(ViewGroup viewGroup) {
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view.equals(obj);
    }

    @Override
    public void restoreState(Parcelable parcelable, ClassLoader classloader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
