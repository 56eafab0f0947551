/*
 * Loads a bitmap for each ImageView on a pool of three background threads and delivers it on the
 * main thread. loadImage cancels the view's previous task, then answers from the LruCache if it
 * can; otherwise it shows a placeholder and submits a LoadTask recorded in tasks. The task waits
 * on pauseLock while work is paused, reads a remote url through a disk file named by its MD5 hash
 * or a local path directly, then decodes it downsampled and caches it. It posts the result to the
 * view only if it is still that view's current task. flushCache trims the disk cache, and
 * closeCache ends all work.
 */
package com.velvovik.library.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.velvovik.library.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Loads thumbnails (http(s) urls or local paths) into ImageViews, scaled down to imageSize, through
 * a memory cache and a disk cache. Work can be paused while a list scrolls and ended early while
 * the screen is in the background.
 * <p>
 * The placeholder follows the ImageView's tag: 2 for ai files, 1 for psd files, anything else for
 * images.
 */
public class ImageFetcher {

    private static final String TAG = "ImageFetcher";
    /**
     * Byte limit for flushCache, compared against the summed file lengths: 20 MiB.
     */
    private static final long DISK_CACHE_SIZE = 20 * 1024 * 1024;
    /**
     * Static, so every fetcher shares these three threads; they are daemons at minimum priority,
     * so they don't hold up JVM exit and they yield to busier threads.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    });

    private final Context context;
    private final int imageSize;
    /**
     * Bound to the main looper, so the posted results touch the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps each view to its newest task; a result is applied only while its task is still the
     * entry. The weak keys let a view that is no longer used leave the map.
     */
    private final Map<ImageView, LoadTask> tasks = new WeakHashMap<ImageView, LoadTask>();
    /**
     * LoadTask.run waits on this monitor, and setPauseWork notifies it.
     */
    private final Object pauseLock = new Object();

    private LruCache<String, Bitmap> memoryCache;
    private File diskCacheDir;
    private int aiImage;
    private int psdImage;
    private int loadingImage;
    /**
     * Both flags are volatile because the pool threads read them while other threads write them.
     */
    private volatile boolean pauseWork;
    private volatile boolean exitTasksEarly;

    public ImageFetcher(Context context, int imageSize) {
        // Holding the application context keeps the fetcher from keeping the caller's activity
        // reachable.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.imageSize = imageSize;
        // An eighth of the heap limit in KB, matching sizeOf; e.g. a 64 MB limit gives 65536 KB /
        // 8 = 8192 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Entries are weighed in KB, so eviction follows the memory used rather than the
                // number of entries.
                return value.getByteCount() / 1024;
            }
        };
    }

    /**
     * Keeps fetched images under dirName in the app's cache directory.
     */
    public void initDiskCache(Context context, String dirName) {
        // getExternalCacheDir returns null when shared storage is unavailable, and the internal
        // cache directory is used then.
        File root = context.getExternalCacheDir();
        if (root == null) {
            root = context.getCacheDir();
        }
        diskCacheDir = new File(root, dirName);
        // The field is set even when mkdirs fails; the failure is only logged.
        if (!diskCacheDir.exists() && !diskCacheDir.mkdirs()) {
            Logger.e(TAG, "can't create " + diskCacheDir);
        }
    }

    /**
     * addImageCache, addDiskCache and setCacheDir are all the same as initDiskCache.
     */
    public void addImageCache(Context context, String dirName) {
        initDiskCache(context, dirName);
    }

    public void addDiskCache(Context context, String dirName) {
        initDiskCache(context, dirName);
    }

    public void setCacheDir(Context context, String dirName) {
        initDiskCache(context, dirName);
    }

    /**
     * Placeholders for ai files, psd files and the rest.
     */
    public void setLoadingImages(int aiImage, int psdImage, int loadingImage) {
        this.aiImage = aiImage;
        this.psdImage = psdImage;
        this.loadingImage = loadingImage;
    }

    /**
     * setDefaultIcons and setDefaultImages both forward to setLoadingImages.
     */
    public void setDefaultIcons(int aiImage, int psdImage, int loadingImage) {
        setLoadingImages(aiImage, psdImage, loadingImage);
    }

    public void setDefaultImages(int aiImage, int psdImage, int loadingImage) {
        setLoadingImages(aiImage, psdImage, loadingImage);
    }

    /**
     * One placeholder for every file type.
     */
    public void setLoadingImage(int loadingImage) {
        setLoadingImages(loadingImage, loadingImage, loadingImage);
    }

    /**
     * @param skipMemoryCache true reads the image again even when it is held in memory
     */
    public void loadImage(String url, ImageView imageView, boolean skipMemoryCache) {
        if (imageView == null) {
            return;
        }
        // Cancels first, so an older load for this view, such as one started for a recycled list
        // row, can't overwrite what is set now. An empty url therefore only stops the old load and
        // leaves the current image.
        cancelWork(imageView);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The url string itself is the cache key; a skipped cache still gets the fresh bitmap
        // stored over the old entry.
        Bitmap bitmap = skipMemoryCache ? null : memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        int placeholder = getPlaceholder(imageView);
        // 0 means no placeholder was configured for that tag, so the view keeps its current image.
        if (placeholder != 0) {
            imageView.setImageResource(placeholder);
        }
        LoadTask task = new LoadTask(url, imageView);
        // The task is recorded before it is submitted so that cancelWork can find it; future is
        // assigned only once submit returns.
        tasks.put(imageView, task);
        task.future = EXECUTOR.submit(task);
    }

    private int getPlaceholder(ImageView imageView) {
        Object tag = imageView.getTag();
        if (tag instanceof Integer) {
            if ((Integer) tag == 2) {
                return aiImage;
            } else if ((Integer) tag == 1) {
                return psdImage;
            }
        }
        return loadingImage;
    }

    private void cancelWork(ImageView imageView) {
        LoadTask task = tasks.remove(imageView);
        if (task != null) {
            // The flag stops a task that has already started; cancel(false) only drops one still
            // in the queue and never interrupts a running thread.
            task.cancelled = true;
            if (task.future != null) {
                task.future.cancel(false);
            }
        }
    }

    /**
     * Holds new work back while true, e.g. while a list is flung.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (pauseLock) {
            this.pauseWork = pauseWork;
            // Only unpausing wakes the waiters, and each one then rechecks the loop condition in
            // LoadTask.run.
            if (!pauseWork) {
                pauseLock.notifyAll();
            }
        }
    }

    public void setScrollPaused(boolean paused) {
        setPauseWork(paused);
    }

    /**
     * While true, waiting and new work end without loading anything.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
        // Waking the paused tasks lets them see the flag and return.
        setPauseWork(false);
    }

    /**
     * Unlike setScrollPaused, true here makes waiting and new tasks end instead of holding them.
     */
    public void setPaused(boolean paused) {
        setExitTasksEarly(paused);
    }

    /**
     * Trims the disk cache to its size limit, dropping the oldest files first.
     */
    public void flushCache() {
        if (diskCacheDir == null) {
            return;
        }
        File[] files = diskCacheDir.listFiles();
        if (files == null) {
            return;
        }
        // Sorted newest first, so the running total keeps the recent files. E.g. with three 8 MB
        // files the first two sum to 16 MB and stay, while the third reaches 24 MB and is deleted
        // along with every older file.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
            }
        });
        long total = 0;
        for (File file : files) {
            total += file.length();
            if (total > DISK_CACHE_SIZE) {
                file.delete();
            }
        }
    }

    /**
     * Ends all work of this fetcher and empties its memory cache.
     */
    public void closeCache() {
        // The flag stays true afterwards, so later loads return at once until
        // setExitTasksEarly(false) is called.
        exitTasksEarly = true;
        setPauseWork(false);
        for (LoadTask task : tasks.values()) {
            task.cancelled = true;
            if (task.future != null) {
                task.future.cancel(false);
            }
        }
        tasks.clear();
        flushCache();
        memoryCache.evictAll();
    }

    public void release() {
        closeCache();
    }

    public void close() {
        closeCache();
    }

    private Bitmap fetchBitmap(String url) throws Exception {
        File source;
        // Only http and https urls are downloaded; every other string is taken as a file path.
        boolean remote = url.startsWith("http://") || url.startsWith("https://");
        if (remote) {
            File dir = diskCacheDir != null ? diskCacheDir : context.getCacheDir();
            // The file is named by the url's hash, so the same url maps to the same file across
            // runs; before initDiskCache the internal cache directory is used.
            source = new File(dir, hashKey(url));
            // A zero-length file is treated as missing and downloaded again.
            if (!source.exists() || source.length() == 0) {
                download(url, source);
            }
        } else {
            source = new File(url.startsWith("file://") ? url.substring(7) : url);
        }
        if (!source.exists()) {
            return null;
        }
        return decodeSampled(source.getAbsolutePath(), imageSize);
    }

    private void download(String url, File target) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        InputStream in = null;
        OutputStream out = null;
        // The body is written to a .tmp beside the target and renamed only once it is complete, so
        // a partial download is never taken for the cached file.
        File temp = new File(target.getPath() + ".tmp");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.e(TAG, "http " + connection.getResponseCode() + " for " + url);
                // A non-200 response writes no file, so fetchBitmap finds none and returns null.
                return;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            // Nulled so that the finally block doesn't close the stream a second time.
            out = null;
            temp.renameTo(target);
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            // Removes a temp file left by a failed copy; after a rename there is nothing left to
            // delete.
            temp.delete();
            connection.disconnect();
        }
    }

    private static Bitmap decodeSampled(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only pass fills outWidth and outHeight without allocating any pixels.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        if (size > 0) {
            // Doubles while both halved sides still reach size; e.g. 1000x800 at size 200 goes 1,
            // 2, 4 and stops because 125 < 200, so the image decodes at 250x200.
            while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // A size of 0 or less keeps the sample at 1, which decodes the image at full size.
        return BitmapFactory.decodeFile(path, options);
    }

    private static String hashKey(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Two lowercase hex digits per byte, so the 16-byte digest becomes a 32-character
                // name; the & 0xff stops negative bytes from sign-extending.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // If the digest or the encoding is unavailable, the url's hashCode gives the name
            // instead.
            return String.valueOf(url.hashCode());
        }
    }

    private class LoadTask implements Runnable {
        final String url;
        final ImageView imageView;
        /**
         * Written by cancelWork or closeCache and read by the pool thread, which is why it is
         * volatile.
         */
        volatile boolean cancelled;
        /**
         * Stays null until submit returns.
         */
        Future<?> future;

        LoadTask(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        public void run() {
            synchronized (pauseLock) {
                // The loop rechecks after every wake; cancelling or exiting also ends the wait.
                while (pauseWork && !cancelled && !exitTasksEarly) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the task without loading anything.
                        return;
                    }
                }
            }
            // Checked again after the wait, since the task may have been cancelled or told to exit
            // while it waited.
            if (cancelled || exitTasksEarly) {
                return;
            }
            Bitmap bitmap = null;
            try {
                bitmap = fetchBitmap(url);
            } catch (Exception e) {
                // A failure is only logged, and the view keeps its placeholder.
                Logger.e(TAG, "load failed: " + url + " " + e.getMessage());
            }
            if (bitmap == null) {
                return;
            }
            // The bitmap is cached even if the task was cancelled meanwhile, so a later load of
            // the same url comes from memory.
            memoryCache.put(url, bitmap);
            final Bitmap result = bitmap;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs later on the main thread, so it checks again: a newer loadImage for
                    // this view has replaced the entry, and this result is then dropped.
                    if (!cancelled && !exitTasksEarly && tasks.get(imageView) == LoadTask.this) {
                        tasks.remove(imageView);
                        imageView.setImageBitmap(result);
                    }
                }
            });
        }
    }
}
