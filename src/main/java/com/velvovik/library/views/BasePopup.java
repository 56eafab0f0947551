/*
 * Subclasses pass their view to setContentView, may add a dismiss listener, and show the protected
 * PopupWindow themselves. The constructor already makes the window wrap its content, take focus
 * and close on outside touches. hide() and dismiss() both close that same window.
 */
package com.velvovik.library.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A popup window that subclasses fill with their content view and place themselves.
 */
public class BasePopup {

    protected Context context;
    protected PopupWindow window;
    protected ViewGroup contentView;
    protected WindowManager windowManager;

    public BasePopup(Context context) {
        this.context = context;
        window = new PopupWindow(context);
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        // A background is set, here fully transparent, because PopupWindow needs one to close on
        // outside touches and back on older platforms.
        window.setBackgroundDrawable(new ColorDrawable(0));
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    protected void setContentView(ViewGroup contentView) {
        // Kept in a field as well so subclasses can reach their views after setting them.
        this.contentView = contentView;
        window.setContentView(contentView);
    }

    protected void setDismissListener(PopupWindow.OnDismissListener listener) {
        window.setOnDismissListener(listener);
    }

    /**
     * Closes the window if it is showing.
     */
    public void hide() {
        // Unlike dismiss(), this checks isShowing first, so it does nothing when the window is
        // already closed.
        if (window.isShowing()) {
            window.dismiss();
        }
    }

    public void dismiss() {
        window.dismiss();
    }
}
