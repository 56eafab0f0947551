// Stand-in for android.support.v4.app.LoaderManager (loaders of a FragmentActivity)
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.SparseArray;

public class LoaderManager {

    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private final SparseArray<LoaderInfo<?>> loaders = new SparseArray<LoaderInfo<?>>();
    private boolean started;

    LoaderManager(boolean started) {
        this.started = started;
    }

    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
        @SuppressWarnings("unchecked")
        LoaderInfo<D> info = (LoaderInfo<D>) loaders.get(id);
        if (info == null) {
            info = new LoaderInfo<D>(id, callback, callback.onCreateLoader(id, args));
            loaders.put(id, info);
            if (started) {
                info.start();
            }
        } else {
            info.callbacks = callback;
            // Cached data reaches the new callbacks here even while the manager is stopped; the
            // support library delivers it from initLoader only when started.
            if (info.haveData) {
                callback.onLoadFinished(info.loader, info.data);
            }
        }
        return info.loader;
    }

    void doStart() {
        started = true;
        for (int i = 0; i < loaders.size(); i++) {
            loaders.valueAt(i).start();
        }
    }

    void doStop() {
        started = false;
        for (int i = 0; i < loaders.size(); i++) {
            loaders.valueAt(i).loader.stopLoading();
        }
    }

    void doDestroy() {
        for (int i = 0; i < loaders.size(); i++) {
            loaders.valueAt(i).destroy();
        }
        loaders.clear();
    }

    private static class LoaderInfo<D> implements Loader.OnLoadCompleteListener<D> {
        final Loader<D> loader;
        LoaderCallbacks<D> callbacks;
        boolean haveData;
        D data;

        LoaderInfo(int id, LoaderCallbacks<D> callbacks, Loader<D> loader) {
            this.callbacks = callbacks;
            this.loader = loader;
            loader.registerListener(id, this);
        }

        void start() {
            loader.startLoading();
        }

        void destroy() {
            if (haveData) {
                callbacks.onLoaderReset(loader);
            }
            loader.unregisterListener(this);
            loader.reset();
        }

        @Override
        public void onLoadComplete(Loader<D> l, D d) {
            if (haveData && data == d) {
                return;
            }
            data = d;
            haveData = true;
            callbacks.onLoadFinished(loader, d);
        }
    }
}
