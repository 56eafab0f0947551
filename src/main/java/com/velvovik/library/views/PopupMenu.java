/*
 * Builds and shows a popup menu whose rows are inflated from MenuItem layouts into a container
 * found inside a chosen content layout. The constructor prepares an overshooting fade-in animation
 * and a full-screen cover window, then calls setContentLayout to supply the container that addItem
 * fills. Each added row gets a click handler that reports its position and action id to the
 * ItemClickListener and, unless the item keeps the menu open, posts a dismissal. show places the
 * popup relative to an anchor, picks a window animation and starts the fade-in. onDismiss tells
 * the DismissCallback about dismissals not caused by an item click.
 */
package com.velvovik.library.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvovik.library.R;

import java.util.ArrayList;
import java.util.List;

public class PopupMenu extends BasePopup implements PopupWindow.OnDismissListener {

    /**
     * Row container looked up by id in the content layout; it is replaced whenever
     * setContentLayout runs, and every addItem branch adds to it or to a layout nested in it.
     */
    private LinearLayout itemsContainer;
    /**
     * Every added item in call order; click handlers read it through getItem(position) to check
     * isKeepOpen.
     */
    private List<MenuItem> items = new ArrayList<MenuItem>();

    private ItemClickListener itemClickListener;
    private LayoutInflater inflater;
    private PopupWindow popupWindow;

    private Animation fadeInAnimation;

    /*** 动画样式 */
    private int animationType;
    private boolean animateOnShow;

    /**
     * Next insertion index and the position reported for the next row; it advances once per item
     * whose layout matches one of the three addItem branches, while items grows on every call.
     */
    private int itemCount;
    private boolean enabled = true;

    private DismissCallback dismissCallback;
    /**
     * Set just before an item-triggered dismissal and cleared in show, so onDismiss can skip the
     * DismissCallback for menu selections.
     */
    private boolean dismissedByItem;

    private View dimView;

    /*** 遮盖View */
    private View coverView;

    public PopupMenu(Context context, int layoutId) {
        super(context);

        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);

        // With x = 1.55t - 1.1 the curve gives about -0.01 at t=0, peaks at 1.2 near t=0.71 where
        // x is 0, and ends near 0.9975 at t=1.
        fadeInAnimation.setInterpolator(new Interpolator() {

            @Override
            public float getInterpolation(float t) {
                // parabola that overshoots above 1 and settles back near 1
                final float x = 1.55f * t - 1.1f;
                return 1.2f - x * x;
            }
        });

        // Default 4 selects the bottom animation pair in applyAnimationStyle.
        animationType = 4;
        animateOnShow = true;
        itemCount = 0;

        coverView = inflater.inflate(R.layout.cover_page, null);
        // Full-screen window around the cover layout; onDismiss dismisses it together with the
        // menu.
        popupWindow = new PopupWindow(coverView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Runs last because it needs the inflater assigned above.
        setContentLayout(layoutId);
    }

    /**
     * 获得当前位置item
     *
     * @param position
     * @return
     */
    public MenuItem getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside items; the click handlers pass
        // the position captured when the row was added.
        return items.get(position);
    }

    public void setContentLayout(int layoutId) {
        contentView = (ViewGroup) inflater.inflate(layoutId, null);
        // The content layout must contain a LinearLayout with id tracks, since every row added
        // later goes through this reference.
        itemsContainer = (LinearLayout) contentView.findViewById(R.id.tracks);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(contentView);
    }

    public void setAnimationType(int animationType) {
        this.animationType = animationType;
    }

    /*** 是否有滑动按钮 */
    boolean hasSlidingItem;

    /*** 是否有底部操作按钮 */
    boolean hasPopMenuItem;

    /**
     * 添加子项
     *
     * @param item
     * 子项
     */
    public void addItem(MenuItem item) {
        items.add(item);

        // The item's layout id picks one of three branches; any other id leaves the item stored in
        // items with no view and no change to itemCount.
        int itemLayoutRes = item.getLayoutId();

        if (itemLayoutRes == R.layout.bottom_sliding_btn) {
            hasSlidingItem = true;
            final View v = inflater.inflate(itemLayoutRes, null);
            // Inserted at itemCount so rows appear in the order they were added.
            itemsContainer.addView(v, itemCount);

            // A press that reaches the container's own touch listener, rather than being consumed
            // by a child button, dismisses the menu; returning false lets the event continue
            // normal dispatch.
            itemsContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        dismiss();
                    }
                    return false;
                }
            });

            final String title = item.getTitle();
            Button button = (Button) v.findViewById(R.id.slide_btn);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Types 2, 4 and 3 pick the top, bottom and center rounded backgrounds, each with
            // thick left and right margins; any other type keeps the button's styling from the
            // layout.
            switch (item.getType()) {
                case 2:
                    params.setMargins(context.getResources()
                                    .getDimensionPixelOffset(R.dimen.thick_margin), 0,
                            context.getResources().getDimensionPixelOffset(R.dimen.thick_margin),
                            0);
                    button.setLayoutParams(params);
                    button.setBackgroundResource(R.drawable.corner_round_bottom_slide_top_btn_bg);
                    break;
                case 4:
                    params.setMargins(context.getResources()
                                    .getDimensionPixelOffset(R.dimen.thick_margin), 0,
                            context.getResources().getDimensionPixelOffset(R.dimen.thick_margin),
                            0);
                    button.setLayoutParams(params);
                    button.setBackgroundResource(R.drawable.corner_round_bottom_slide_bottom_btn_bg);
                    break;
                case 3:
                    params.setMargins(context.getResources()
                                    .getDimensionPixelOffset(R.dimen.thick_margin), 0,
                            context.getResources().getDimensionPixelOffset(R.dimen.thick_margin),
                            0);
                    button.setLayoutParams(params);
                    button.setBackgroundResource(R.drawable.corner_round_bottom_slide_center_btn_bg);
                    break;
            }

            button.setText(title);
            // Captured per row so the click reports this row's own index, not whatever itemCount
            // is at click time.
            final int position = itemCount;
            final int actionId = item.getId();

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // The listener runs before the dismissal check, so the menu is still open
                    // while it handles the click.
                    if (itemClickListener != null) {
                        itemClickListener.onItemClicked(PopupMenu.this, position, actionId);
                    }

                    if (!getItem(position).isKeepOpen()) {
                        dismissedByItem = true;
                        // The dismissal is posted to the view's queue so it runs after this click
                        // finishes; dismissedByItem is set first so onDismiss suppresses the
                        // DismissCallback.
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        });
                    }

                }
            });

            v.setFocusable(true);
            v.setClickable(true);

            itemCount++;
        } else if (itemLayoutRes == R.layout.action_item) {
            View v = inflater.inflate(itemLayoutRes, null);
            ImageView imageIcon = (ImageView) v.findViewById(R.id.iv_icon);
            TextView textView = (TextView) v.findViewById(R.id.tv_title);

            String title = item.getTitle();
            Drawable icon = item.getIcon();

            // Layouts without an icon view skip this; a null icon hides the image so the title
            // alone fills the row.
            if (imageIcon != null) {
                if (icon != null) {
                    imageIcon.setImageDrawable(icon);
                } else {
                    imageIcon.setVisibility(View.GONE);
                }
            }

            // A null title hides the text view, leaving an icon-only row.
            if (title != null) {
                textView.setText(title);
            } else {
                textView.setVisibility(View.GONE);
            }

            final int position = itemCount;
            final int actionId = item.getId();

            // Same handling as the sliding button: notify the listener, then post a dismissal
            // unless the item keeps the menu open.
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClicked(PopupMenu.this, position, actionId);
                    }

                    if (!getItem(position).isKeepOpen()) {
                        dismissedByItem = true;
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        });
                    }
                }
            });

            v.setFocusable(true);
            v.setClickable(true);

            itemsContainer.addView(v, itemCount);
            itemCount += 1;
        } else if (itemLayoutRes == R.layout.pop_menu_btn) {

            hasPopMenuItem = true;
            // These buttons go into the nested items_view layout at the shared index itemCount,
            // which must not exceed that layout's child count, since addView rejects a larger
            // index.
            View v = inflater.inflate(itemLayoutRes, null);
            final int actionId = item.getId();

            ((LinearLayout) itemsContainer.findViewById(R.id.items_view)).addView(v, itemCount);

            // Same dismiss-on-press behavior as for sliding rows, installed again for this kind of
            // row.
            itemsContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        dismiss();
                    }
                    return false;
                }
            });

            itemsContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            String title = item.getTitle();
            int backgroundRes = item.getBackgroundRes();
            int textColor = item.getTextColorRes();
            final int position = itemCount;

            Button button = (Button) v.findViewById(R.id.slide_btn);
            button.setText(item.getTitle());

            // -1 marks an unset color or background resource, leaving the layout's defaults in
            // place.
            if (textColor != -1) {
                button.setTextColor(context.getResources().getColorStateList(textColor));
            }

            if (backgroundRes != -1) {
                button.setBackgroundResource(backgroundRes);
            }

            if (title != null) {
                button.setText(title);
            }

            // Same click handling as the other row kinds, using the position and action id
            // captured above.
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClicked(PopupMenu.this, position, actionId);
                    }

                    if (!getItem(position).isKeepOpen()) {
                        dismissedByItem = true;
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        });
                    }
                }
            });

            itemCount += 1;
        }
    }

    /**
     * 设置item点击事件
     *
     * @param listener 事件
     */
    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * 显示ActionItem
     *
     * @param anchor
     * 依赖View
     */
    public void show(View anchor) {
        // hide runs before repositioning, and dismissedByItem is cleared below so a later
        // dismissal that no item caused reaches the DismissCallback.
        hide();

        int xPos, yPos;
        int[] location = new int[2];

        dismissedByItem = false;

        anchor.getLocationOnScreen(location);

        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight());

        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Measures the content to get its natural size before placement.
        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int rootWidth = contentView.getMeasuredWidth();
        int rootHeight = contentView.getMeasuredHeight();

        int screenWidth = windowManager.getDefaultDisplay().getWidth();

        // Centered on the screen regardless of the anchor: a 1080 px screen and a 600 px menu give
        // xPos 240.
        xPos = (screenWidth - rootWidth) / 2;
        // By default the menu's bottom edge sits on the anchor's top edge.
        yPos = anchorRect.top - rootHeight;

        boolean onTop = true;
        // Sliding menus end at the anchor's bottom edge, so bottom 1900 and height 500 put the top
        // at 1400; pop-menu rows start at the anchor's top instead. If both flags are set, the
        // sliding rule wins.
        if (hasSlidingItem) {
            yPos = anchorRect.bottom - rootHeight;
        } else if (hasPopMenuItem) {
            yPos = anchorRect.top;
        }

        // Only menus with neither sliding nor pop-menu rows can flip below the anchor.
        if (!(hasPopMenuItem || hasSlidingItem)) {
            // Compares against the anchor's top on screen. E.g. height 300
            // and top 200 flip the popup below the anchor, and onTop turns false.
            if (rootHeight > anchorRect.top) {
                yPos = anchorRect.bottom;
                onTop = false;
            }
        }

        // The animation is chosen from the anchor's horizontal center and from whether the menu
        // sits above it.
        applyAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

        window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);

        if (animateOnShow) {
            // The container, not the whole window, gets the overshooting fade-in.
            itemsContainer.startAnimation(fadeInAnimation);
        }
    }

    /**
     * 按照动画样式显示popwindow
     *
     * @param screenWidth ：window 宽度
     * @param requestedX  ：需要显示X值
     * @param onTop       ：在下面或者Above
     */
    private void applyAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
        // Cases 1 to 3 fix left, right or center; case 6 chooses by screen quarter; cases 4 and 5
        // pair onTop with the PopDown style, the reverse of the other cases; any other value
        // leaves the style unchanged.
        switch (animationType) {
            case 6:
                // With a 1080 px screen the bounds are 270 and 810: x of 200 gets Left, 500 gets
                // Center, and 810 or more gets Right.
                if (requestedX <= screenWidth / 4) {
                    window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left
                            : R.style.Animations_PopDownMenu_Left);
                } else if (requestedX > screenWidth / 4 && requestedX < screenWidth / 4 * 3) {
                    window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center
                            : R.style.Animations_PopDownMenu_Center);
                } else {
                    window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right
                            : R.style.Animations_PopDownMenu_Right);
                }

                break;
            case 1:
                window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left
                        : R.style.Animations_PopDownMenu_Left);
                break;

            case 2:
                window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right
                        : R.style.Animations_PopDownMenu_Right);
                break;

            case 3:
                window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center
                        : R.style.Animations_PopDownMenu_Center);
                break;

            case 4:
                window.setAnimationStyle(onTop ? R.style.Animations_PopDownMenu_Bottom
                        : R.style.Animations_PopUpMenu_Bottom);
                break;

            case 5:
                window.setAnimationStyle(onTop ? R.style.Animations_PopDownMenu_Fade
                        : R.style.Animations_PopUpMenu_Fade);
                break;

            default:
                break;
        }
    }

    public void setDismissCallback(DismissCallback dismissCallback) {
        // Passes this object as the dismiss listener, which is what hooks up onDismiss.
        setDismissListener(this);
        this.dismissCallback = dismissCallback;
    }

    @Override
    public void onDismiss() {
        // Dismissals caused by an item click are silent; others, such as a press on the container,
        // notify the callback.
        if (!dismissedByItem) {
            if (dismissCallback != null) {
                dismissCallback.onDismissed();
            }
        }

        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        // Hidden rather than removed, so it can be shown again.
        if (dimView != null) {
            dimView.setVisibility(View.GONE);
        }
    }

    /*** item点击事件 */
    public interface ItemClickListener {
        /**
         * item 点击事件
         *
         * @param source
         * @param pos
         * 当前位置
         * @param actionId
         * 子项ID
         */
        public abstract void onItemClicked(PopupMenu source, int pos, int actionId);
    }

    /*** 关闭事件 */
    public interface DismissCallback {

        /**
         * 关闭 callback
         */
        public abstract void onDismissed();
    }
}
