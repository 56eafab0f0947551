// Stand-in for android.support.v4.app.FragmentManager
package android.support.v4.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;

public class FragmentManager {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int ACTIVITY_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    private final FragmentActivity activity;
    private final ArrayList<Fragment> active = new ArrayList<Fragment>();
    private final ArrayList<Fragment> added = new ArrayList<Fragment>();
    private int curState = INITIALIZING;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) {
            return null;
        }
        for (int i = added.size() - 1; i >= 0; i--) {
            if (tag.equals(added.get(i).mTag)) {
                return added.get(i);
            }
        }
        for (Fragment f : active) {
            if (f != null && tag.equals(f.mTag)) {
                return f;
            }
        }
        return null;
    }

    public Fragment findFragmentById(int id) {
        // Only added fragments are searched, whereas the library then falls back to active
        // fragments that are no longer added, as findFragmentByTag does below.
        for (int i = added.size() - 1; i >= 0; i--) {
            if (added.get(i).mFragmentId == id) {
                return added.get(i);
            }
        }
        return null;
    }

    ArrayList<Fragment> getAddedFragments() {
        return new ArrayList<Fragment>(added);
    }

    Fragment getActiveFragment(int index) {
        return index >= 0 && index < active.size() ? active.get(index) : null;
    }

    /** Adds a fragment whose view goes into the given container, or into the view with its container id. */
    public void addFragment(Fragment fragment, ViewGroup container, String tag) {
        if (fragment.mIndex < 0) {
            fragment.mIndex = active.size();
            active.add(fragment);
        }
        if (tag != null) {
            fragment.mTag = tag;
        }
        if (container != null) {
            fragment.mContainer = container;
            fragment.mContainerId = container.getId();
            fragment.mFragmentId = container.getId();
        }
        fragment.mAdded = true;
        fragment.mDetached = false;
        added.add(fragment);
        moveToState(fragment, curState);
    }

    /** Puts a detached fragment's view back, as FragmentTransaction.attach does. */
    public void attachFragment(Fragment fragment, ViewGroup container) {
        if (!fragment.mDetached) {
            return;
        }
        fragment.mDetached = false;
        if (container != null) {
            fragment.mContainer = container;
        }
        added.add(fragment);
        moveToState(fragment, curState);
    }

    /** Takes the fragment's view down but keeps the fragment, as FragmentTransaction.detach does. */
    public void detachFragment(Fragment fragment) {
        if (fragment.mDetached) {
            return;
        }
        // mAdded stays true, so isAdded() still reports true for a detached fragment, whereas the
        // library clears it on detach.
        fragment.mDetached = true;
        added.remove(fragment);
        moveToState(fragment, Math.min(curState, CREATED));
    }

    void removeFragment(Fragment fragment) {
        added.remove(fragment);
        fragment.mAdded = false;
        moveToState(fragment, INITIALIZING);
        if (fragment.mIndex >= 0) {
            active.set(fragment.mIndex, null);
            fragment.mIndex = -1;
        }
    }

    void dispatchState(int state) {
        curState = state;
        for (Fragment f : new ArrayList<Fragment>(active)) {
            if (f == null) {
                continue;
            }
            moveToState(f, f.mDetached ? Math.min(state, CREATED) : state);
        }
    }

    /**
     * Saved state is always passed as null, and the library's onViewCreated and onDestroyView
     * steps around the view have no counterpart in this stub.
     */
    void moveToState(Fragment f, int newState) {
        while (f.mState < newState) {
            switch (f.mState) {
                case INITIALIZING:
                    f.mActivity = activity;
                    f.onAttach(activity);
                    f.onCreate(null);
                    break;
                case CREATED:
                    createView(f);
                    f.onActivityCreated(null);
                    break;
                case ACTIVITY_CREATED:
                    f.onStart();
                    break;
                case STARTED:
                    f.onResume();
                    break;
                default:
                    break;
            }
            f.mState++;
        }
        while (f.mState > newState) {
            switch (f.mState) {
                case RESUMED:
                    f.onPause();
                    break;
                case STARTED:
                    f.onStop();
                    break;
                case ACTIVITY_CREATED:
                    if (f.mView != null) {
                        ViewParent parent = f.mView.getParent();
                        if (parent instanceof ViewGroup) {
                            ((ViewGroup) parent).removeView(f.mView);
                        }
                    }
                    f.mView = null;
                    break;
                case CREATED:
                    f.onDestroy();
                    f.onDetach();
                    f.mActivity = null;
                    break;
                default:
                    break;
            }
            f.mState--;
        }
    }

    private void createView(Fragment f) {
        ViewGroup container = f.mContainer;
        if (container == null && f.mContainerId != 0) {
            View found = activity.findViewById(f.mContainerId);
            if (!(found instanceof ViewGroup)) {
                throw new IllegalArgumentException("No view found for id 0x"
                        + Integer.toHexString(f.mContainerId) + " for fragment " + f);
            }
            container = (ViewGroup) found;
            f.mContainer = container;
        }
        View view = f.onCreateView(LayoutInflater.from(activity), container, null);
        f.mView = view;
        if (view != null && container != null && view.getParent() == null) {
            container.addView(view);
        }
    }

    boolean dispatchCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean show = false;
        for (Fragment f : getAddedFragments()) {
            if (f.mHasMenu && f.mMenuVisible && f.mState >= CREATED) {
                show = true;
                f.onCreateOptionsMenu(menu, inflater);
            }
        }
        return show;
    }

    boolean dispatchOptionsItemSelected(MenuItem item) {
        for (Fragment f : getAddedFragments()) {
            if (f.mHasMenu && f.mMenuVisible && f.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    boolean dispatchContextItemSelected(MenuItem item) {
        for (Fragment f : getAddedFragments()) {
            if (f.onContextItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    void dispatchConfigurationChanged(Configuration newConfig) {
        for (Fragment f : getAddedFragments()) {
            f.onConfigurationChanged(newConfig);
        }
    }

    void dispatchActivityResult(int index, int requestCode, int resultCode, Intent data) {
        Fragment f = getActiveFragment(index);
        // A result whose index has no active fragment is dropped silently, whereas the library
        // logs a warning first.
        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }
}
