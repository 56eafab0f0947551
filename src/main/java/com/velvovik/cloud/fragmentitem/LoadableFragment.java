/*
 * Lets callers reset the inherited loading flag, and requires subclasses to load content and show
 * load errors.
 */
package com.velvovik.cloud.fragmentitem;

import com.velvovik.library.fragment.BaseFragment;

public abstract class LoadableFragment extends BaseFragment {

    public void clearLoadingFlag(){
        isLoading = false;
    }

    public abstract void showLoadError();
    public abstract void loadContent();
}
