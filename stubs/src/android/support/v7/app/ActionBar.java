// Stand-in for android.support.v7.app.ActionBar (over the framework action bar)
package android.support.v7.app;

import android.view.View;

/**
 * Concrete, unlike the abstract support class: every call forwards to a framework action bar.
 */
public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public View getCustomView() {
        return bar.getCustomView();
    }

    public void setCustomView(int resId) {
        bar.setCustomView(resId);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setDisplayShowCustomEnabled(boolean showCustom) {
        bar.setDisplayShowCustomEnabled(showCustom);
    }

    public void show() {
        bar.show();
    }

    public void hide() {
        bar.hide();
    }

    public boolean isShowing() {
        return bar.isShowing();
    }
}
