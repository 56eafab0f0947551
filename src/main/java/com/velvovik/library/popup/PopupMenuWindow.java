/*
 * A focusable PopupWindow whose rows are inflated one by one into a LinearLayout as items are
 * added. Each row's click dismisses the window and then reports the item, its index and the from
 * value to the listener. The listener is read at click time, so it may be set after the items are
 * added. show() measures the content so it can center it under the anchor.
 */
package com.velvovik.library.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvovik.library.R;

import java.util.ArrayList;

/**
 * A drop-down list of PopupMenuItems under an anchor. The from value given at construction is
 * handed back with every click, so one listener can serve several menus.
 */
public class PopupMenuWindow extends PopupWindow {

    public interface OnItemClickListener {
        void onItemClick(PopupMenuItem item, int position, int from);
    }

    private final Context context;
    private final int from;
    private final LinearLayout itemsLayout;
    /**
     * Kept in the order the rows were added, so an index here is also the row's index in
     * itemsLayout.
     */
    private final ArrayList<PopupMenuItem> items = new ArrayList<PopupMenuItem>();
    private OnItemClickListener onItemClickListener;

    public PopupMenuWindow(Context context, int width, int height, int from) {
        super(context);
        this.context = context;
        this.from = from;
        View contentView = LayoutInflater.from(context).inflate(R.layout.library_popup_menu, null);
        itemsLayout = (LinearLayout) contentView.findViewById(R.id.library_popup_items);
        setContentView(contentView);
        setWidth(width);
        setHeight(height);
        // Together with the transparent background set below, this lets a touch outside the window
        // dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
        setAnimationStyle(R.style.Animations_PopDownMenu_Center);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void addItem(PopupMenuItem item) {
        // Taken before add(), so it is this item's own index; the click listener closes over it.
        final int position = items.size();
        items.add(item);
        View row = LayoutInflater.from(context).inflate(R.layout.library_popup_menu_item, itemsLayout, false);
        ImageView iconView = (ImageView) row.findViewById(R.id.library_popup_item_icon);
        TextView titleView = (TextView) row.findViewById(R.id.library_popup_item_title);
        titleView.setText(item.title);
        if (item.icon != null) {
            iconView.setImageDrawable(item.icon);
        } else {
            // GONE rather than empty, so the missing icon takes no space in the row.
            iconView.setVisibility(View.GONE);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window is already dismissed by the time the listener runs.
                dismiss();
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(items.get(position), position, from);
                }
            }
        });
        itemsLayout.addView(row);
    }

    /**
     * Shows the menu below the anchor, centered on it.
     */
    public void show(View anchor) {
        View contentView = getContentView();
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // With WRAP_CONTENT the width is only known from measuring. Example: an anchor 200 px wide
        // and a menu 120 px wide give an x offset of 40; a menu wider than its anchor gets a
        // negative offset.
        int width = getWidth() == ViewGroup.LayoutParams.WRAP_CONTENT ? contentView.getMeasuredWidth() : getWidth();
        showAsDropDown(anchor, (anchor.getWidth() - width) / 2, 0);
    }
}
