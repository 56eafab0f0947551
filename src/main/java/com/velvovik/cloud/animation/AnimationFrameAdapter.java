/*
 * Keeps at most one row of a ListView expanded by working with the AnimationFrameLayout inside
 * each row. Rows call toggleItem to expand or collapse. When a row starts expanding, onExpanding
 * collapses the previously recorded row and remembers the new height, which getView later
 * reapplies without animation to recycled row views. The animating flag is set and cleared by the
 * layout's animation callbacks, and it blocks toggles while any height animation runs. An
 * expandedPosition of -1 means no row is expanded.
 */
package com.velvovik.cloud.animation;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.library.adapter.ListBaseAdapter;

public abstract class AnimationFrameAdapter extends ListBaseAdapter implements AnimationFrameLayout.Listener {

    /**
     * Adapter position of the expanded row, or -1 when none; it is set in toggleItem and cleared
     * by onCollapsed or when the row has scrolled out of view.
     */
    private int expandedPosition = -1;
    /**
     * Height in pixels received in onExpanding, handed back through getExpandedHeight so a
     * recycled view can be expanded to the same size.
     */
    private int expandedHeight = 0;
    protected final ListView listView;
    private boolean animating;

    public AnimationFrameAdapter(ListView listView) {
        super();

        this.listView = listView;
    }

    @Override
    public void onExpanding(AnimationFrameLayout event, int state) {

        // This runs before toggleItem records the new position, so expandedPosition still points
        // at the old row here and that row is collapsed first.
        if (expandedPosition != -1) {
            collapseExpanded(true);
        }

        expandedHeight = state;
    }

    @Override
    public void onCollapsed() {
        expandedPosition = -1;
        expandedHeight = 0;
    }

    @Override
    public int getExpandedHeight() {
        return expandedHeight;
    }

    @Override
    public void onAnimationStart2() {
        animating = true;
    }

    @Override
    public void onAnimationEnd2() {
        animating = false;
    }

    protected void toggleItem(AnimationFrameLayout itemView, int position) {
        if (!animating) {
            if (itemView.isExpanded()) {
                itemView.collapseAnimated();
            } else {
                itemView.expandAnimated();
                expandedPosition = position;
            }
        }
    }

    public void collapseExpanded(boolean force) {

        int start = listView.getFirstVisiblePosition();
        int end = listView.getLastVisiblePosition();

        // A row outside the visible range has no child view to collapse, so only its recorded
        // position is forgotten.
        if (expandedPosition < start || expandedPosition > end) {
            expandedPosition = -1;
        } else {
            // getChildAt takes an index among visible children, so the first visible position is
            // subtracted; for example position 12 with first visible 10 is child 2.
            View itemView = listView.getChildAt(expandedPosition - start);
            AnimationFrameLayout animationFrameLayout = (AnimationFrameLayout) itemView.findViewById(R.id.animation_frame_layout);

            if (animationFrameLayout != null) {
                if (animationFrameLayout.isExpanded()) {
                    // The first argument selects animation and the second fires onCollapsed, which
                    // resets the recorded position and height.
                    animationFrameLayout.collapse(force, true);
                }
            }
        }
    }

    public boolean hasExpandedItem() {
        return expandedPosition != -1;
    }

    @Override
    public int getCount() {
        int count = 0;
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reapplies expansion state to a recycled row: the row matching expandedPosition is
        // expanded instantly to getExpandedHeight, and any other row left expanded is collapsed
        // without animation or callback.
        if (expandedPosition != -1) {
            AnimationFrameLayout animationFrameLayout = (AnimationFrameLayout) convertView.findViewById(R.id.animation_frame_layout);
            if (animationFrameLayout != null) {
                if (expandedPosition == position) {
                    animationFrameLayout.expand(false);
                } else if (animationFrameLayout.isExpanded()) {
                    animationFrameLayout.collapse(false, false);
                }
            }
        }

        return convertView;
    }

}
