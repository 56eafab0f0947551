/*
 * A row container that grows by one collapsed-row height to reveal a drop-down control, then
 * shrinks back, either animated through ViewResizeAnimation or instantly. The expanded flag
 * changes immediately on each request. The animating flag, set by the animation listener, makes
 * further expand or collapse calls skip their layout work until the current animation ends. A
 * Listener is told before an animated expand, on collapse, and at animation start and end; it also
 * supplies the height for an instant expand. Child views with the ids file_item_rl,
 * file_item_drop_control and file_item_dropdown_btn are looked up by id.
 */
package com.velvovik.cloud.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.velvovik.cloud.R;

public class AnimationFrameLayout extends FrameLayout {

    private Listener listener;
    private boolean animating = false;
    private boolean expanded = false;
    /**
     * Pixel size of the drop_down_list_item_size dimension: the height added on expand and
     * subtracted on collapse.
     */
    private int collapsedHeight;

    public AnimationFrameLayout(Context context) {
        super(context);
        init();
    }

    public AnimationFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimationFrameLayout(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        // The adapter finds this layout inside a row by this id, so every instance sets it in code
        // whatever the XML gives.
        setId(R.id.animation_frame_layout);
        collapsedHeight = getResources().getDimensionPixelSize(R.dimen.drop_down_list_item_size);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void collapse(boolean animation, boolean forceCallback) {

        // This flag is cleared before the animating check, so a collapse requested mid-animation
        // still marks the row collapsed, and onAnimationEnd then resets its height.
        expanded = false;

        if (!animating) {
            int originHeight = getHeight();
            // For example, an expanded height of 240 with collapsedHeight 120 animates down to
            // 120; that fixed height is then replaced by WRAP_CONTENT in onAnimationEnd.
            int targetHeight = originHeight - collapsedHeight;
            if (animation) {
                animateHeight(originHeight, targetHeight);
            } else {
                resetHeight();
            }

            if (listener != null && forceCallback) {
                listener.onCollapsed();
            }
            // Moves the drop-down control back to the top and unselects the drop-down button.
            setControlMarginTop(0);
            findViewById(R.id.file_item_dropdown_btn).setSelected(false);
        }
    }

    public void collapseAnimated() {
        collapse(true, true);
    }

    public void expandAnimated() {
        expand(true);
    }

    public void expand(boolean animation) {

        // Unlike collapse, a repeated expand request returns early, so onExpanding is not sent
        // twice for the same row.
        if (expanded) {
            return;
        }

        expanded = true;

        if (!animating) {

            int originHeight = getHeight();
            int targetHeight = originHeight + collapsedHeight;
            int targetMargin;

            if (animation) {
                if (listener != null) {
                    // Sent before the animation starts so the listener can collapse the previously
                    // expanded row and record targetHeight.
                    listener.onExpanding(this, targetHeight);
                }

                animateHeight(originHeight, targetHeight);
                // The control is placed just below the original content; for example, a row of 120
                // expanding to 240 gets a control top margin of 120 and a content view fixed at
                // 120.
                targetMargin = originHeight;
            } else {
                // The instant path reuses the height the listener recorded in onExpanding, so a
                // recycled view matches the row that was animated open; the control margin is that
                // height minus one collapsedHeight.
                targetHeight = listener.getExpandedHeight();
                targetMargin = targetHeight - collapsedHeight;
                getLayoutParams().height = targetHeight;
                requestLayout();
            }

            setControlMarginTop(targetMargin);

            View contentView = findViewById(R.id.file_item_rl);
            if (contentView != null) {
                contentView.getLayoutParams().height = targetMargin;
            }

            findViewById(R.id.file_item_dropdown_btn).setSelected(true);
        }
    }

    /**
     * Returns both this layout and the content view to WRAP_CONTENT, undoing the fixed heights set
     * by expand or by the resize animation.
     */
    private void resetHeight() {

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;

        setLayoutParams(layoutParams);
        View contentView = findViewById(R.id.file_item_rl);
        if (contentView != null) {
            LayoutParams params = (LayoutParams) contentView.getLayoutParams();
            params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            contentView.setLayoutParams(params);
        }

        requestLayout();
    }

    public void setControlMarginTop(int top) {
        // Only the existing layout params are modified here; no layout request is issued by this
        // method.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) findViewById(R.id.file_item_drop_control).getLayoutParams();
        params.setMargins(0, top, 0, 0);
    }

    public void animateHeight(int originHeight, int targetHeight) {

        ViewResizeAnimation animation = new ViewResizeAnimation((View)this, getWidth(), originHeight, getWidth(), targetHeight);
        animation.setAnimationListener(animationListener);
        startAnimation(animation);
    }

    /**
     * setListener must have been called before any animated change, because these callbacks use
     * the listener without a null check.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            animating = true;
            listener.onAnimationStart2();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animating = false;
            // After a collapse animation the fixed height is replaced with WRAP_CONTENT so the row
            // sizes to its content again.
            if (!expanded) {
                resetHeight();
            }

            listener.onAnimationEnd2();
        }
    };

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks from the layout to its owner; getExpandedHeight supplies the height used for an
     * instant expand.
     */
    public interface Listener {

        void onExpanding(AnimationFrameLayout event, int state);
        void onCollapsed();
        void onAnimationStart2();
        void onAnimationEnd2();
        int getExpandedHeight();
    }

}
