/*
 * Shows the action bar's up arrow when the screen is created and finishes the screen when the
 * arrow is tapped; other menu items go to the parent class.
 */
package com.velvovik.library.activitys;

import android.os.Bundle;
import android.view.MenuItem;

/**
 * A screen with the action bar's up button, which closes it.
 */
public class BaseActionBarActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen without an action bar skips the arrow instead of failing.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
