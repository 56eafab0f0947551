// Stand-in for android.support.v4.content.Loader (loads data and hands it to its LoaderManager)
package android.support.v4.content;

import android.content.Context;

public class Loader<D> {

    public interface OnLoadCompleteListener<D> {
        void onLoadComplete(Loader<D> loader, D data);
    }

    private final Context context;
    private int id;
    private OnLoadCompleteListener<D> listener;
    boolean started;
    boolean reset = true;

    public Loader(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return context;
    }

    public void registerListener(int id, OnLoadCompleteListener<D> listener) {
        this.id = id;
        // A second registration replaces the first; the support library throws
        // IllegalStateException when a listener is already registered.
        this.listener = listener;
    }

    public void unregisterListener(OnLoadCompleteListener<D> listener) {
        // A mismatch is ignored silently, whereas the support library throws when no listener or a
        // different one is registered.
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    public void deliverResult(D data) {
        if (listener != null) {
            listener.onLoadComplete(this, data);
        }
    }

    public final void startLoading() {
        started = true;
        reset = false;
        onStartLoading();
    }

    protected void onStartLoading() {
    }

    public void forceLoad() {
        onForceLoad();
    }

    protected void onForceLoad() {
    }

    public void stopLoading() {
        started = false;
    }

    public void reset() {
        onReset();
        reset = true;
        started = false;
    }

    protected void onReset() {
    }
}
