// Stand-in for android.support.v4.content.CursorLoader (queries a ContentResolver off the main thread)
package android.support.v4.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class CursorLoader extends Loader<Cursor> {
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Cursor cursor;
    private boolean loading;

    public CursorLoader(Context context, Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        super(context);
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    public Cursor loadInBackground() {
        Cursor c = getContext().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        if (c != null) {
            // Unlike the support library, no content observer is registered on the cursor, so
            // later changes to the data never trigger a reload.
            c.getCount();
        }
        return c;
    }

    @Override
    public void deliverResult(Cursor c) {
        if (reset) {
            if (c != null) {
                c.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = c;
        if (started) {
            super.deliverResult(c);
        }
        if (old != null && old != c && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        // A force load during a running load is dropped here; the support library cancels the
        // running load and starts a new one.
        if (loading) {
            return;
        }
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor c = null;
                try {
                    c = loadInBackground();
                } finally {
                    final Cursor result = c;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loading = false;
                            deliverResult(result);
                        }
                    });
                }
            }
        }, "CursorLoader").start();
    }

    @Override
    protected void onReset() {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
