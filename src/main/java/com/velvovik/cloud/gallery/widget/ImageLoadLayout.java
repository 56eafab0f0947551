/*
 * Shows one gallery image in a RelativeLayout that stacks an image view, a centred placeholder
 * icon, a top progress bar, a status text, a reload icon and a button. setData stores the item and
 * a type code and starts a single ImageLoadTask: type 2 decodes a local file, type 4 downloads a
 * URL, and any other type tries a copied cache file before downloading the item's image URL. The
 * reload icon and the button both run startPreviewLoad, which asks CloudApi for fresh file info on
 * a FileData3 and downloads its download URL. Both paths go through downloadBitmap, which reuses a
 * cached file that decodes or else streams the response into the cache path. downloadBitmap also
 * sets the serverError and errorCode fields, and the result handlers read them to pick the failure
 * message.
 */
package com.velvovik.cloud.gallery.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.library.callback.ProgressListener;
import com.velvovik.library.exception.FileException;
import com.velvovik.library.exception.ApiException;
import com.velvovik.library.net.HttpClientProvider;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.HashUtil;
import com.velvovik.library.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONObject;

public class ImageLoadLayout extends RelativeLayout {

    /**
     * Full-size view that receives the decoded bitmap; it stays GONE until a load succeeds.
     */
    protected GalleryEdgeController imageView;
    protected TextView textView;
    protected Button button;
    protected ProgressBar progressBar;
    protected ImageView reloadView;
    protected Context context;
    /**
     * Item passed to setData. Both load tasks read it, or the matching type, from background
     * threads.
     */
    private Object data;
    /**
     * Type code used by ImageLoadTask: 2 casts the item to FileData, 4 treats it as a URL string,
     * and any other value casts it to FileData3.
     */
    private int type;
    /**
     * Overwritten by every downloadBitmap call. Only the preview task's result handler reads it,
     * to choose between two failure texts.
     */
    private boolean serverError;
    /**
     * Set only when a response reports Content-Length -1 and its JSON has error_code. Nothing
     * resets it, so a later failure can show the message for an earlier code.
     */
    private int errorCode;
    private ImageView placeholderView;

    /**
     * Holds the most recent preview task; each reload or button tap replaces it with a new one.
     */
    private AsyncTask previewTask;
    /**
     * Created on the first setData call only, so later calls never start a second load.
     */
    private ImageLoadTask loadTask;

    private View.OnClickListener clickListener;


    /**
     * The views are built before clickListener is stored. The listener reaches imageView only in
     * setData, so this order has no effect on the click handling.
     */
    public ImageLoadLayout(Context context, View.OnClickListener clickListener) {
        super(context);
        this.context = context;
        initViews();
        this.clickListener = clickListener;
    }

    public GalleryEdgeController getImageView() {
        return imageView;
    }

    public TextView getTextView() {
        return textView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public Button getButton() {
        return button;
    }

    protected void initViews() {
        imageView = new GalleryEdgeController(context);
        LayoutParams imageLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(imageLayoutParams);
        addView(imageView);
        imageView.setVisibility(GONE);

        placeholderView = new ImageView(context);
        // Width and height read the same dimension, so the placeholder is square.
        int placeholderSize = (int) getResources().getDimension(R.dimen.file_image_type_96);
        int placeholderHeight = (int) getResources().getDimension(R.dimen.file_image_type_96);
        LayoutParams placeholderParams = new LayoutParams(placeholderSize, placeholderHeight);
        placeholderView.setBackgroundResource(R.drawable.ic_image);
        placeholderParams.addRule(CENTER_IN_PARENT);
        placeholderView.setLayoutParams(placeholderParams);
        addView(placeholderView);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        LayoutParams progressLayoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressLayoutParams.addRule(ALIGN_PARENT_TOP);
        progressBar.setLayoutParams(progressLayoutParams);
        // Nothing in this file sets a progress value, so the bar keeps its indeterminate animation
        // while visible.
        progressBar.setIndeterminate(true);
        int padding = getResources().getDimensionPixelSize(R.dimen.gallery_percent_6dp);
        // The negative top padding moves the bar up against the top edge it is aligned to.
        progressBar.setPadding(0, -padding, 0, 0);
        addView(progressBar);

        textView = new TextView(context);
        LayoutParams textViewLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textViewLayoutParams.addRule(CENTER_HORIZONTAL);
        textViewLayoutParams.addRule(CENTER_IN_PARENT);
        textView.setLayoutParams(textViewLayoutParams);
        int pLeft = getResources().getDimensionPixelSize(R.dimen.gallery_percent_tv_padding_left);
        int pTop = getResources().getDimensionPixelSize(R.dimen.gallery_percent_tv_padding_top);
        int pRight = getResources().getDimensionPixelSize(R.dimen.gallery_percent_tv_padding_right);
        int pBottom = getResources().getDimensionPixelSize(R.dimen.gallery_percent_tv_padding_bottom);
        textView.setPadding(pLeft, pTop, pRight, pBottom);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        // The text starts hidden and is only shown by the result handlers, which replace it with a
        // failure message.
        textView.setText(R.string.tip_is_preparing_for_data);
        textView.setVisibility(View.GONE);
        addView(textView);

        reloadView = new ImageView(context);
        reloadView.setImageResource(R.drawable.ic_file_detail_reload);
        LayoutParams reloadLayoutParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        reloadLayoutParams.addRule(CENTER_IN_PARENT);
        reloadView.setLayoutParams(reloadLayoutParams);
        reloadView.setVisibility(View.GONE);
        addView(reloadView);

        // Each tap starts a new preview task; a task already running is not cancelled.
        reloadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startPreviewLoad();
            }
        });


        button = new Button(context);
        LayoutParams btnLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        btnLayoutParams.addRule(CENTER_IN_PARENT);
        button.setLayoutParams(btnLayoutParams);
        button.setGravity(Gravity.CENTER);
        button.setText(R.string.tip_image_button);
        float padding1 = context.getResources().getDimension(R.dimen.thin_padding);
        button.setPadding((int) padding1, (int) padding1, (int) padding1, (int) padding1);
        // A fixed platform id lets other code find the button with findViewById.
        button.setId(android.R.id.button1);
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(R.drawable.btn_check_image);
        button.setVisibility(View.GONE);
        addView(button);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startPreviewLoad();
            }
        });
    }

    private void startPreviewLoad() {
        previewTask = new AsyncTask<Void, Integer, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                showBitmap(bitmap);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                updateProgress(values);
            }


            // Only a FileData3 item is handled here. A null item or any other class returns null,
            // and the result handler then shows the failure state.
            protected Bitmap loadInBackground(Void... params) {
                Bitmap bitmap = null;

                if (data != null) {
                    if (data instanceof FileData3) {
                        FileData3 fileData = (FileData3) data;

                        FileData3 fileData3 = null;
                        // An item without a full path is looked up by hash and mount id; otherwise
                        // it is looked up by path with an empty third argument.
                        if (TextUtils.isEmpty(fileData.getFullPath())) {
                            fileData3 = CloudApi.getInstance().fetchFileInfoByHash(fileData.getHash(), fileData.getMountId());
                            if (fileData3 != null) {
                                int code = fileData3.getCode();
                                // A result with code 401 repeats the same lookup once, and the
                                // second result replaces the first. That result may be null, which
                                // is checked below.
                                if (code == 401) {
                                    fileData3 = CloudApi.getInstance().fetchFileInfoByHash(fileData.getHash(), fileData.getMountId());
                                }
                            } else {
                                return null;
                            }
                        } else {
                            fileData3 = CloudApi.getInstance().fetchFileInfo(fileData.getFullPath(), fileData.getMountId(), "");
                            if (fileData3 != null) {
                                int code = fileData3.getCode();
                                if (code == 401) {
                                    fileData3 = CloudApi.getInstance().fetchFileInfo(fileData.getFullPath(), fileData.getMountId(), "");
                                }
                            } else {
                                return null;
                            }
                        }
                        if (fileData3 == null) {
                            return null;
                        }

                        // The preview cache path comes from getFileCacheDirFor, which differs from
                        // the getImageCachePath key that ImageLoadTask uses for the same hash.
                        String cachePath = AppSettings.getFileCacheDirFor(fileData3.getFileHash());
                        bitmap = downloadBitmap(cachePath, fileData3.getDownloadUrl(), new ProgressListener() {
                            @Override
                            public void onProgress(Object o) {
                                // downloadBitmap first reports -1 and then percentages. Each
                                // report reaches updateProgress on the UI thread.
                                publishProgress((Integer) o);
                            }
                        });
                    }
                }

                return bitmap;
            }

            // Any progress value, including the first -1, switches the views to the loading state.
            // The number itself is never shown.
            protected void updateProgress(Integer... progress) {
                super.onProgressUpdate(progress);
                reloadView.setVisibility(View.GONE);
                textView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                placeholderView.setVisibility(View.VISIBLE);
            }

            protected void showBitmap(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                // Guards the handler against views that were never created.
                if (imageView == null || progressBar == null) {
                    return;
                }

                if (bitmap != null) {
                    reloadView.setVisibility(View.GONE);
                    imageView.setScaleType(ImageView.ScaleType.MATRIX);
                    imageView.setImageBitmap(bitmap);
                    textView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    placeholderView.setVisibility(View.GONE);
                } else {
                    // Both failure branches show the reload icon and leave the progress bar
                    // visible. They differ only in the text chosen by serverError.
                    if (serverError) {
                        reloadView.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(R.string.yk_file_preview_error_inner_server);
                        progressBar.setVisibility(View.VISIBLE);
                    }else {
                        reloadView.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(R.string.tip_open_image_failed);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }

        }.execute();
    }


    public void setData(Object data, int type) {
        this.data = data;
        this.type = type;
        imageView.setOnClickListener(clickListener);
        // While loadTask exists, a second setData only changes data, type and the click listener.
        // The running task already holds the first item as params[0] but reads type when
        // doInBackground runs.
        if (loadTask == null) {
            loadTask = new ImageLoadTask();
            loadTask.execute(data);
        }
    }

    public class ImageLoadTask extends AsyncTask<Object, Integer, Bitmap> {
        @Override
        protected Bitmap doInBackground(Object[] params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showResult(bitmap);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        protected Bitmap loadInBackground(Object... params) {
            Bitmap bitmap = null;
            // The local path goes straight to decodeBitmap, with no cache or network step.
            if (type == 2) {
                FileData data = (FileData) params[0];
                File file = new File(data.getLocalPath());
                bitmap = DateUtil.decodeBitmap(file);
            } else if (type == 4) {
                // The cache key is the filehash query parameter when present, or else
                // HashUtil.hash(url) plus "_url". For example, a URL whose query contains
                // filehash=abc is cached under "abc".
                String url = params[0].toString();
                String fileHash = "";
                try {
                    URI uri = new URI(url);
                    String query = uri.getQuery();
                    if (!TextUtils.isEmpty(query)) {
                        Map map = DateUtil.parseQuery(query);
                        fileHash = (String) map.get("filehash");
                    }

                    if (TextUtils.isEmpty(fileHash)) {
                        fileHash = HashUtil.hash(url) + "_url";
                    }

                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    fileHash = HashUtil.hash(url) + "_url";
                }

                String cachePath = AppSettings.getImageCachePath(fileHash);

                bitmap = downloadBitmap(cachePath, url, new ProgressListener() {
                    @Override
                    public void onProgress(Object o) {
                        publishProgress((Integer) o);
                    }
                });

            } else {
                FileData3 fileData3 = (FileData3) params[0];

                // The cached copy is placed at a path built from hash and file name. A failed copy
                // is only logged, and the existence check below decides what happens next.
                String openTempPath = AppSettings.getCachedFilePath(fileData3.getFileHash(), fileData3.getFileName());
                try {
                    CloudHelper.copyCachedFile(openTempPath, fileData3.getFileHash(), fileData3.getFileSize());
                } catch (ApiException e) {
                    Logger.error("UrlTouchImageView", "copy open temp exception:" + e.getMessage());
                }

                File file = new File(openTempPath);
                String cachePath = AppSettings.getImageCachePath(fileData3.getFileHash());
                // A temp file that exists but does not decode falls through to a download into the
                // image cache path.
                if (file.exists()) {
                    bitmap = DateUtil.decodeBitmap(file);
                    if (bitmap != null) {
                        return bitmap;
                    }
                }

                bitmap = downloadBitmap(cachePath, fileData3.getImageUrl(), new ProgressListener() {
                    @Override
                    public void onProgress(Object o) {
                        publishProgress((Integer) o);
                    }
                });
            }
            return bitmap;
        }

        /**
         * Only calls the base method, so this task changes no views while downloading.
         */
        protected void updateProgress(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void showResult(Bitmap bitmap) {
            if (imageView == null || progressBar == null) {
                return;
            }
            // Codes 40017, 400171 and 50302 pick specific texts, and any other value, including
            // the default 0, shows the generic failure text. Unlike the preview handler, this
            // hides both the progress bar and the placeholder.
            if (bitmap == null) {
                textView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(GONE);
                reloadView.setVisibility(View.VISIBLE);
                placeholderView.setVisibility(GONE);
                if (errorCode == 40017) {
                    textView.setText(R.string.tip_image_format_nonsupport);
                } else if (errorCode == 400171) {
                    textView.setText(R.string.tip_image_loading_failed);
                } else if (errorCode == 50302) {
                    textView.setText(R.string.tip_image_loading_failed);
                } else {
                    textView.setText(R.string.tip_open_image_failed);
                }
            } else {
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                imageView.setImageBitmap(bitmap);
                textView.setVisibility(GONE);
                imageView.setVisibility(VISIBLE);
                placeholderView.setVisibility(GONE);
                progressBar.setVisibility(GONE);
            }
        }
    }

    /**
     * Returns a decoded bitmap, or null when nothing usable was cached or downloaded. The listener
     * is called on the calling thread, which is always a task's background thread here.
     */
    private Bitmap downloadBitmap(String cachedImagePath, final String imgUrl, ProgressListener listener) {
        Bitmap bitmap = null;
        InputStream in = null;
        FileOutputStream out = null;
        // Set before the cache check, so even a cache hit updates serverError for this URL.
        serverError = AppSettings.isUntrustedUrl(imgUrl);
        File cacheFile = new File(cachedImagePath);
        // A cached file that decodes is returned without any network call or progress report.
        if (cacheFile.exists()) {
            bitmap = DateUtil.decodeBitmap(cacheFile);
            if (bitmap != null) {
                return bitmap;
            }
            // An undecodable cache file is deleted so the download below writes a fresh copy.
            cacheFile.delete();
        } else {
            // The parent directory is created so that FileOutputStream can open the cache path.
            if (!cacheFile.getParentFile().isDirectory()) {
                cacheFile.getParentFile().mkdirs();
            }
        }
        Response response = null;
        long totalLength;
        long currentLength;
        try {
            // The -1 report comes before the request, so the preview task shows its loading state
            // even if the call fails.
            listener.onProgress(-1);
            final OkHttpClient client = HttpClientProvider.getClient();
            Request request = new Request.Builder().url(imgUrl).get().build();
            response = client.newCall(request).execute();
            // A missing Content-Length leaves the length at 0, so the body is still saved, only
            // without percentages. A value of -1 is taken to mean the
            // answer holds no image body.
            String lengthHeader = response.header("Content-Length");
            totalLength = lengthHeader != null ? Long.parseLong(lengthHeader) : 0;
            // This branch returns null without touching the cache file. JSON parse errors are
            // ignored and leave errorCode unchanged.
            if (totalLength == -1) {
                // no image body: read the error code from the JSON answer
                try {
                    String message = response.body().string();
                    final JSONObject object = new JSONObject(message);
                    if (object.has("error_code")) {
                        errorCode = object.optInt("error_code");
                    }
                } catch (Exception ignored) {
                }
                return null;
            }

            currentLength = 0;
            in = response.body().byteStream();
            // A new FileOutputStream truncates any existing file at the cache path.
            out = new FileOutputStream(new File(cachedImagePath));

            byte[] buffer = new byte[8192];
            int read;
            // Progress is the share of bytes read, truncated to an int. For example, 4096 bytes
            // read of a 16384-byte length reports 25.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                currentLength += read;
                if (totalLength > 0) {
                    listener.onProgress((int) ((currentLength / (float) totalLength) * 100));
                }
            }

            response.body().close();
        } catch (IOException e) {
            e.printStackTrace();
            new File(cachedImagePath).delete();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed in every case, and errors while closing are ignored.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
        }

        // Whatever file now sits at the cache path is decoded. A partial or non-image file gives a
        // null result.
        File tempFile = new File(cachedImagePath);
        if (tempFile.exists()) {
            bitmap = DateUtil.decodeBitmap(tempFile);
        }
        return bitmap;
    }
}
