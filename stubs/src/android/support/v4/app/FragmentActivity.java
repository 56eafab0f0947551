// Stand-in for android.support.v4.app.FragmentActivity (hosts support fragments and loaders)
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

public class FragmentActivity extends Activity {
    private final FragmentManager fragments = new FragmentManager(this);
    private LoaderManager loaderManager;
    private boolean started;

    public FragmentManager getSupportFragmentManager() {
        return fragments;
    }

    public LoaderManager getSupportLoaderManager() {
        if (loaderManager == null) {
            loaderManager = new LoaderManager(started);
        }
        return loaderManager;
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if (requestCode == -1) {
            startActivityForResult(intent, -1);
            return;
        }
        if ((requestCode & 0xffff0000) != 0) {
            throw new IllegalArgumentException("Can only use lower 16 bits for requestCode");
        }
        startActivityForResult(intent, ((fragment.mIndex + 1) << 16) + (requestCode & 0xffff));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragments are never restored from savedInstanceState and no fragment state is saved,
        // whereas the library saves its fragments into the bundle and rebuilds them here.
        fragments.dispatchState(FragmentManager.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        fragments.dispatchState(FragmentManager.ACTIVITY_CREATED);
        fragments.dispatchState(FragmentManager.STARTED);
        if (loaderManager != null) {
            loaderManager.doStart();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        fragments.dispatchState(FragmentManager.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        fragments.dispatchState(FragmentManager.STARTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
        fragments.dispatchState(FragmentManager.ACTIVITY_CREATED);
        if (loaderManager != null) {
            loaderManager.doStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fragments.dispatchState(FragmentManager.INITIALIZING);
        if (loaderManager != null) {
            loaderManager.doDestroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        fragments.dispatchConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index = requestCode >> 16;
        if (index != 0) {
            fragments.dispatchActivityResult(index - 1, requestCode & 0xffff, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            boolean show = super.onCreatePanelMenu(featureId, menu);
            show |= fragments.dispatchCreateOptionsMenu(menu, getMenuInflater());
            return show;
        }
        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (super.onMenuItemSelected(featureId, item)) {
            return true;
        }
        switch (featureId) {
            case Window.FEATURE_OPTIONS_PANEL:
                return fragments.dispatchOptionsItemSelected(item);
            case Window.FEATURE_CONTEXT_MENU:
                return fragments.dispatchContextItemSelected(item);
            default:
                return false;
        }
    }
}
