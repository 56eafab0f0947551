// Stand-in for android.support.v7.app.ActionBar (obfuscated names, over the framework action bar)
package android.support.v7.app;

import android.view.View;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** getCustomView */
    public View a() {
        return bar.getCustomView();
    }

    /** setCustomView */
    public void a(int resId) {
        bar.setCustomView(resId);
    }

    /** setDisplayShowTitleEnabled */
    public void b(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    /** setDisplayShowCustomEnabled */
    public void c(boolean showCustom) {
        bar.setDisplayShowCustomEnabled(showCustom);
    }

    /** show */
    public void c() {
        bar.show();
    }

    /** hide */
    public void d() {
        bar.hide();
    }

    /** isShowing */
    public boolean e() {
        return bar.isShowing();
    }
}
