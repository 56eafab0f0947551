package com.velvovik.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.bugtags.library.Bugtags;
import com.bugtags.library.BugtagsOptions;
import com.velvovik.cloud.AppSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Application base. The app counts as in the foreground while one of its activities is resumed;
 * it goes to the background when none has been resumed for BACKGROUND_DELAY ms, so that moving
 * from one activity to the next does not count.
 */
public class AppUtils extends Application {
    private static final long BACKGROUND_DELAY = 500;

    protected static AppUtils instance;

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    private final ArrayList<WeakReference<VisibilityListener>> visibilityListeners = new ArrayList<>();
    private final Handler visibilityHandler = new Handler(Looper.getMainLooper());
    private int resumedCount = 0;
    private WeakReference<Activity> currentActivity;
    private boolean foreground = false;

    private final Runnable backgroundCheck = new Runnable() {
        @Override
        public void run() {
            if (resumedCount <= 0 && foreground) {
                foreground = false;
                onBackground();
                dispatchVisibility(false);
            }
        }
    };

    public static AppUtils getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static AppUtils getAppContext() {
        return instance;
    }

    public static int getAccountId() {
        return AppSettings.getAccountId(instance);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumedCount++;
                currentActivity = new WeakReference<>(activity);
                notifyResumed();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (resumedCount > 0) {
                    resumedCount--;
                }
                notifyPaused();
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * The activity resumed last, or null when it is gone or finishing.
     */
    public static Activity getCurrentActivity() {
        if (instance == null || instance.currentActivity == null) {
            return null;
        }
        Activity activity = instance.currentActivity.get();
        return activity == null || activity.isFinishing() ? null : activity;
    }

    public boolean isForeground() {
        return foreground;
    }

    /**
     * An activity came to the front: the app is in the foreground from now on.
     */
    public void notifyResumed() {
        visibilityHandler.removeCallbacks(backgroundCheck);
        if (!foreground) {
            foreground = true;
            onForeground();
            dispatchVisibility(true);
        }
    }

    /**
     * An activity left the front: unless another one is resumed within BACKGROUND_DELAY, the app
     * goes to the background.
     */
    public void notifyPaused() {
        visibilityHandler.removeCallbacks(backgroundCheck);
        visibilityHandler.postDelayed(backgroundCheck, BACKGROUND_DELAY);
    }

    /**
     * Called on the main thread when the app comes to the foreground.
     */
    protected void onForeground() {
    }

    /**
     * Called on the main thread when the app has gone to the background.
     */
    protected void onBackground() {
    }

    /**
     * The listener is held weakly and told of every later foreground/background change.
     */
    public void registerService(VisibilityListener listener) {
        synchronized (visibilityListeners) {
            for (WeakReference<VisibilityListener> ref : visibilityListeners) {
                if (ref.get() == listener) {
                    return;
                }
            }
            visibilityListeners.add(new WeakReference<>(listener));
        }
    }

    private void dispatchVisibility(boolean visible) {
        ArrayList<VisibilityListener> listeners = new ArrayList<>();
        synchronized (visibilityListeners) {
            for (int i = visibilityListeners.size() - 1; i >= 0; i--) {
                VisibilityListener l = visibilityListeners.get(i).get();
                if (l == null) {
                    visibilityListeners.remove(i);
                } else {
                    listeners.add(0, l);
                }
            }
        }
        for (VisibilityListener l : listeners) {
            l.onVisibilityChanged(visible);
        }
    }

    /**
     * The MIME type of a file name by its extension, or the wildcard type when it is unknown.
     */
    public String getMimeType(String fileName) {
        String mimeType = null;
        if (fileName != null) {
            int dot = fileName.lastIndexOf('.');
            if (dot >= 0 && dot < fileName.length() - 1) {
                String ext = fileName.substring(dot + 1).toLowerCase(Locale.US);
                // Notes are the app's own text format, unknown to the system table.
                mimeType = ext.equals("gknote") ? "text/x-gknote" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
        }
        return TextUtils.isEmpty(mimeType) ? "*/*" : mimeType;
    }

    /**
     * Starts crash and feedback reporting; debug picks the invocation mode that shows the
     * reporting button.
     */
    protected void initBugtags(boolean debug, String appKey, BugtagsOptions options) {
        Bugtags.start(appKey, this, debug ? Bugtags.BTGInvocationEventBubble : Bugtags.BTGInvocationEventNone, options);
    }
}
