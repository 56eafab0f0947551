// Stand-in for android.support.v7.app.AppCompatActivity
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

public class AppCompatActivity extends FragmentActivity {
    private ActionBar supportActionBar;

    public void setSupportActionBar(Toolbar toolbar) {
        // Hands the toolbar to the framework setActionBar, so getSupportActionBar wraps the
        // framework bar; AppCompat instead builds its own ActionBar around the toolbar.
        setActionBar(toolbar);
        supportActionBar = null;
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        if (bar == null) {
            return null;
        }
        if (supportActionBar == null) {
            supportActionBar = new ActionBar(bar);
        }
        return supportActionBar;
    }

    public ActionMode startSupportActionMode(final ActionMode.Callback callback) {
        final FrameworkActionMode mode = new FrameworkActionMode();
        android.view.ActionMode started = startActionMode(new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode m, Menu menu) {
                mode.mode = m;
                return callback.onCreateActionMode(mode, menu);
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode m, Menu menu) {
                mode.mode = m;
                return callback.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode m, MenuItem item) {
                return callback.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode m) {
                callback.onDestroyActionMode(mode);
            }
        });
        return started != null ? mode : null;
    }

    private static class FrameworkActionMode extends ActionMode {
        android.view.ActionMode mode;

        @Override
        public void finish() {
            if (mode != null) {
                mode.finish();
            }
        }
    }
}
