// Stand-in for android.support.v4.app.FragmentTransaction
package android.support.v4.app;

import java.util.ArrayList;

public class FragmentTransaction {
    private final FragmentManager manager;
    private final ArrayList<Object[]> ops = new ArrayList<Object[]>();
    private boolean committed;

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        ops.add(new Object[]{containerViewId, fragment});
        return this;
    }

    public int commit() {
        if (committed) {
            throw new IllegalStateException("commit already called");
        }
        committed = true;
        // The operations run at once inside commit, while the support library schedules a
        // committed transaction to run later on the main thread.
        for (Object[] op : ops) {
            int containerId = (Integer) op[0];
            Fragment fragment = (Fragment) op[1];
            for (Fragment old : manager.getAddedFragments()) {
                if (old != fragment && old.mContainerId == containerId) {
                    manager.removeFragment(old);
                }
            }
            if (!fragment.mAdded) {
                fragment.mContainerId = containerId;
                fragment.mFragmentId = containerId;
                manager.addFragment(fragment, null, null);
            }
        }
        // This is always 0, but the support library returns a negative number unless
        // addToBackStack was called.
        return 0;
    }
}
