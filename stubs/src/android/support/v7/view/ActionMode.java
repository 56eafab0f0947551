// Stand-in for android.support.v7.view.ActionMode
package android.support.v7.view;

import android.view.Menu;
import android.view.MenuItem;

public abstract class ActionMode {

    /**
     * Declares only finish, unlike AppCompat's fuller ActionMode.
     */
    public abstract void finish();

    public interface Callback {
        boolean onCreateActionMode(ActionMode mode, Menu menu);

        boolean onPrepareActionMode(ActionMode mode, Menu menu);

        boolean onActionItemClicked(ActionMode mode, MenuItem item);

        void onDestroyActionMode(ActionMode mode);
    }
}
