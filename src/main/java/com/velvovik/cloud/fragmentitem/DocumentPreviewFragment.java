/*
 * Shows a PDF preview with a paged MuPDF reader and a strip of thumbnails below it that works as a
 * page scrubber. retryLoad asks PreviewFileLoader for a local file, either an existing cached copy
 * or a download into the PDF cache dir, and every route ends in openDocument. openDocument builds
 * two MuPDF cores on one path: pdfCore feeds the reader adapter and pageRenderer draws bitmaps.
 * initPreviewViews and computeLayout then size the thumbnails, precompute an x position per page
 * for a floating page image, and map touches on the strip to pages through leftMargin and
 * pageStride. Taps and drags on the document toggle the strip, action bar and system UI, and in
 * file-detail mode only while the sliding panel is expanded. Download progress and failures reach
 * the UI through a main-looper handler that holds the fragment weakly.
 */
package com.velvovik.cloud.fragmentitem;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.artifex.mupdfdemo.FilePicker;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.listener.SlidingPanelStateListener;
import com.velvovik.cloud.crypto.FileMover;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.manager.PreviewFileLoader;
import com.velvovik.library.util.Logger;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class DocumentPreviewFragment extends BasePreviewFragment implements View
        .OnClickListener, FilePicker.FilePickerSupport,
        BasePreviewFragment.DownloadProgressListener,
        SlidingPanelStateListener {
    /**
     * Returned by getMaxPreviewSize as the preview size limit: 100 × 1024 × 1024 = 104,857,600
     * bytes.
     */
    private static final long MAX_PDF_SIZE = 100 * 1024 * 1024;
    /**
     * Message codes handled by PreviewHandler; all four are removed from the queue in onDetach.
     */
    private static final int DOWNLOAD_FINISHED = 0;
    private static final int DOWNLOAD_FAILED = 4;
    private static final int DOWNLOAD_PROGRESS = 5;
    private static final int READY_TIMEOUT = 6;
    /**
     * Delay in milliseconds (20 s) before READY_TIMEOUT is posted from onPause.
     */
    private static final int READY_TIMEOUT_DELAY = 20000;
    private static final String TAG = "PreviewFragment";
    /**
     * Set by PreviewHandler when a DOWNLOAD_FINISHED message arrives; onPause checks it to decide
     * whether to post READY_TIMEOUT.
     */
    private boolean pendingTimeout;
    private ImageView pageImage;
    private LinearLayout thumbLayout;

    private PreviewFileLoader fileLoader;

    private MuPDFCore pdfCore;

    /**
     * A second core opened on the same file as pdfCore; it only renders the thumbnails and the
     * floating page image, so that drawing stays apart from the reader's adapter.
     */
    private PageRenderer pageRenderer;

    private int pageCount;
    private int currentPage;

    /**
     * Thumbnail width in pixels, set once in initPreviewViews from a tenth of the screen's short
     * side, minus spacing.
     */
    private float pageWidth;
    /**
     * Copy of pageWidth taken in computeLayout; the floating page image is re-rendered at this
     * width when the page changes.
     */
    private float lastPageWidth;
    /**
     * Left offset that centres the visible thumbnails on the screen; the strip's touch handler
     * subtracts it from the touch x.
     */
    private float leftMargin;
    /**
     * Horizontal distance per page along the strip, used both to turn a touch x into a page index
     * and to space pageXPositions.
     */
    private float pageStride;
    /**
     * X coordinate of the floating page image for each page index; its length equals pageCount
     * after computeLayout.
     */
    private float pageXPositions[];
    MuPDFPageAdapter pageAdapter;

    private MuPDFReaderView readerView;
    private FrameLayout convertListLayout;
    private View bottomActionBar;

    /**
     * Mirrors the sliding panel: true while collapsed. onCreateOptionsMenu reads it to choose
     * which items to show in detail mode.
     */
    private boolean isCollapsed = true;

    /**
     * Last state passed to onPanelStateChanged; in detail mode the reader's tap and motion hooks
     * act only while this is EXPANDED.
     */
    public SlidingUpPanelLayout.PanelState panelState = SlidingUpPanelLayout.PanelState.COLLAPSED;
    private Toast pageToast;
    /**
     * Created with the fragment, so progress and error messages can be posted from any thread and
     * handled on the main looper.
     */
    private final Handler handler = new PreviewHandler(this);
    /**
     * Extra width and height around the floating page bitmap; half the horizontal padding (14 / 2
     * = 7 in integer division) is subtracted from each x position to centre the image over its
     * thumbnail.
     */
    private int horizontalPadding = 14;
    private int verticalPadding = 20;
    private float thumbSpacing = 8;
    /**
     * Guards showBottomBar and hideBottomBar so a second call in the same state does not restart
     * the slide animation.
     */
    private boolean bottomBarVisible = true;
    /**
     * False after checkDetailMode hides the action bar; onDocMotion calls checkDetailMode only
     * while this is true, because that method toggles and would otherwise bring the bar back.
     */
    private boolean uiVisible = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.yk_fragment_preview_view_holder, container, false);
        view.findViewById(R.id.preview_mask).setAlpha(0.7F);
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // In detail mode the thumbnail strip starts hidden and the detail action bar shown;
        // onPanelStateChanged swaps them as the panel moves.
        if (fileDetail) {
            convertListLayout.setVisibility(View.INVISIBLE);
            bottomActionBar.setVisibility(View.VISIBLE);
        }
    }

    private void bindViews(View view) {
        pageImage = (ImageView) view.findViewById(R.id.preview_scrollable_view);
        thumbLayout = (LinearLayout) view.findViewById(R.id.preview_thumb_ll);
        convertListLayout = (FrameLayout) view.findViewById(R.id.preview_convert_list_fl);
        bottomActionBar = view.findViewById(R.id.file_detail_action_bottom_ll);
    }

    /**
     * Clears the error flag and starts a loader keyed by name, file hash and mount id. The
     * callbacks run in order of need: the loader first asks for a local copy, then reports a path
     * to download into the PDF cache dir, and openDocument is reached through onDownloaded once
     * that download completes.
     */
    @Override
    protected void retryLoad() {
        hasError = false;

        String tempName;
        String fileName = fileData.getName();
        tempName = fileName;

        fileLoader = new PreviewFileLoader(tempName, fileData.getFilehash(), fileData.getMountId());
        fileLoader.start(new PreviewFileLoader.PreviewCallback() {

            @Override
            public boolean loadLocal() {
                // Returns true only when no local copy was opened, which is the case in which the
                // loader goes on to supply a download path.
                return loadLocalCopy();
            }

            @Override
            public void onPathReady(String path) {
                downloadByUrl(path, AppSettings.getPdfCacheDir(fileData.getHash()));
            }

            @Override
            public void onError(String message) {
                showError(message);
            }
        });
    }

    @Override
    public void onDownloaded(String local) {
        openDocument(local);
    }

    @Override
    protected void showDownloadError() {
        handler.sendEmptyMessage(DOWNLOAD_FAILED);
    }

    /**
     * Posts the progress on the main looper; the handler applies arg1 to the progress bars as is,
     * so a report of 20 arrives as progress 120.
     */
    @Override
    public void onProgress(int bytes) {
        Message msg = new Message();
        msg.what = DOWNLOAD_PROGRESS;
        msg.arg1 = bytes + 100;
        handler.sendMessage(msg);
    }

    @Override
    protected long getMaxPreviewSize() {
        return MAX_PDF_SIZE;
    }

    /**
     * Returns false once a local copy has been opened and true otherwise. A file whose own
     * extension is "pdf" is first looked for in the general file cache, and then the PDF cache dir
     * is tried. For example, a cached "report.pdf" opens from the file cache and returns at once.
     */
    private boolean loadLocalCopy() {
        boolean result = true;
        String path;
        if (FileTypeUtils.getExtension(fileData.getName()).equals("pdf")) {
            path = AppSettings.getFileCacheDirFor(fileData.getHash());
            File file = new File(path);
            if (file.exists()) {
                openDocument(path);
                return false;
            }
        }

        path = AppSettings.getPdfCacheDir(fileData.getHash());
        if (new File(path).exists()) {
            openDocument(path);
            result = false;
        }

        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.yk_menu_doc_preview, menu);

        // Detail mode: with the panel collapsed the function button is hidden; with it expanded
        // the function button shows and save-to-library is hidden. Outside detail mode,
        // previewType 1 hides share and any other type hides save-to-library.
        if (fileDetail) {
            if (isCollapsed) {
                menu.findItem(R.id.menu_btn_function).setVisible(false);
            } else {
                menu.findItem(R.id.menu_btn_function).setVisible(true);
                menu.findItem(R.id.menu_btn_save_to_library).setVisible(false);

            }
        } else {
            if (this.previewType == 1) {
                menu.findItem(R.id.menu_btn_share).setVisible(false);
            } else {
                menu.findItem(R.id.menu_btn_save_to_library).setVisible(false);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        handleMenuItem(item);

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void performPickFor(FilePicker picker) {
        // no action needed here.
    }

    /**
     * Toggles full-screen reading. If the support action bar is showing, it hides the bar, sets
     * low-profile system UI, changes the reader background and slides the strip away; otherwise it
     * reverses each step. It does nothing unless the activity is an ActionBarActivity with a
     * non-null support action bar.
     */
    public void checkDetailMode() {
        if (getActivity() instanceof android.support.v7.app.ActionBarActivity
                && ((android.support.v7.app.ActionBarActivity) getActivity()).getSupportActionBar() != null) {
            if (((android.support.v7.app.ActionBarActivity) getActivity()).getSupportActionBar().isShowing()) {
                ((android.support.v7.app.ActionBarActivity) getActivity()).getSupportActionBar().hide();
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View
                        .SYSTEM_UI_FLAG_LOW_PROFILE);
                uiVisible = false;
                readerView.setBackgroundColor(getResources().getColor(R.color.color_0));
                hideBottomBar();
            } else {
                ((android.support.v7.app.ActionBarActivity) getActivity()).getSupportActionBar().show();
                getActivity().getWindow().getDecorView().setSystemUiVisibility(0);
                uiVisible = true;
                readerView.setBackgroundColor(getResources().getColor(R.color
                        .activity_base_color));
                showBottomBar();
            }
        }
    }

    /**
     * Returns early if the fragment is detached, since it needs the activity and view. The work is
     * posted to the UI thread because the loader and download callbacks may call in from other
     * threads.
     */
    private void openDocument(final String localpath) {
        if (!isAdded()) {
            return;
        }
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point displaysize = new Point();
        display.getSize(displaysize);
        Logger.e("PreviewFragment", "local path:" + localpath);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!fileDetail) {
                    convertListLayout.setVisibility(View.VISIBLE);
                }
                String hash = fileData.getHash();
                String path = AppSettings.getPdfPath(hash);

                // When FileMover reports that the file must move, it is copied to
                // getPdfPath(hash). Both cores always open that path, not localpath. If the copy
                // fails, an error is shown but opening is still attempted.
                if (FileMover.getInstance().needsMove(localpath)) {
                    try {
                        FileMover.getInstance().copyFile(new File(localpath), new File(path));
                    } catch (IOException e) {
                        showError(e.getMessage());
                    }
                }

                try {
                    // Destroys any earlier cores before creating new ones, so reopening does not
                    // leave the previous native documents open. A constructor exception is only
                    // printed, and a failure in the first constructor leaves pdfCore null, so no
                    // reader is built.
                    releaseCores();
                    pdfCore = new MuPDFCore(getActivity(), path);
                    pageRenderer = new PageRenderer(getActivity(), path);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A document that reports zero pages is destroyed and treated as not opened, so
                // the reader is skipped below.
                if (pdfCore != null && pdfCore.countPages() == 0) {
                    pdfCore.onDestroy();
                    pdfCore = null;
                }

                if (pdfCore == null || pdfCore.countPages() == 0 || pdfCore.countPages() == -1) {
                    Logger.e(TAG, "Document Not Opening");
                }
                if (pdfCore != null) {
                    // Reader subclass hooks: a page change re-renders the floating image and shows
                    // a page toast, a tap toggles the strip and the UI, and document motion hides
                    // both.
                    readerView = new MuPDFReaderView(getActivity()) {
                        @Override
                        protected void onMoveToChild(int pageNumber) {
                            // pdfCore becomes null after releaseCores, for example once onDetach
                            // has run, while the reader may still report page moves.
                            if (pdfCore == null)
                                return;

                            super.onMoveToChild(pageNumber);

                            // maxHeight -1 makes renderPage scale by width alone, so the floating
                            // image matches the width used in computeLayout.
                            pageImage.setImageBitmap(pageRenderer.renderPage
                                    (lastPageWidth, -1, pageNumber));
                            pageImage.setX(pageXPositions[pageNumber]);

                            // One toast is reused so quick page changes update its text instead of
                            // queueing new toasts; pages show 1-based, so index 4 of 12 reads
                            // "5/12".
                            if (pageToast == null) {
                                pageToast = Toast.makeText(getActivity(), pageNumber + 1 + "/" + pdfCore.countPages(), Toast.LENGTH_SHORT);
                            } else {
                                pageToast.setText((pageNumber + 1) + "/" + pdfCore.countPages());
                            }
                            pageToast.show();

                        }

                        @Override
                        protected void onTapMainDocArea() {
                            if (fileDetail) {
                                if (panelState == SlidingUpPanelLayout.PanelState
                                        .EXPANDED) {
                                    if (!bottomBarVisible) {
                                        showBottomBar();
                                    } else {
                                        hideBottomBar();
                                    }
                                    checkDetailMode();
                                }
                            } else {
                                if (!bottomBarVisible) {
                                    showBottomBar();
                                } else {
                                    hideBottomBar();
                                }
                                checkDetailMode();
                            }
                        }

                        @Override
                        protected void onDocMotion() {
                            if (fileDetail) {
                                if (panelState == SlidingUpPanelLayout.PanelState
                                        .EXPANDED) {
                                    hideBottomBar();
                                    // Called only while the UI is visible, because checkDetailMode
                                    // toggles and would show the action bar again if it were
                                    // already hidden.
                                    if (uiVisible)
                                        checkDetailMode();
                                }
                            } else {
                                hideBottomBar();
                                if (uiVisible)
                                    checkDetailMode();
                            }
                        }
                    };
                    pageAdapter = new MuPDFPageAdapter(getActivity(), new FilePicker.FilePickerSupport() {
                        @Override
                        public void performPickFor(FilePicker picker) {
                        }
                    }, pdfCore);
                    readerView.setAdapter(pageAdapter);

                    RelativeLayout contentLayout = (RelativeLayout) getView().findViewById(R.id
                            .preview_convert_content_ll);
                    // Clears the container so a reopened document replaces the previous reader
                    // view instead of stacking on it.
                    contentLayout.removeAllViews();
                    contentLayout.addView(readerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                            .MATCH_PARENT);
                    initPreviewViews();
                }
            }
        });
    }

    /**
     * Sizes the thumbnails from the screen's short side, ten to a side: pageWidth = (side − 8 ×
     * 10) / 10, so a 1080-pixel portrait width gives 100 px. Landscape uses the screen height and
     * fits 16 thumbnails; portrait fits 10. Page 0 is then rendered as the floating image, sized
     * to the bitmap plus 14 × 20 of padding.
     */
    private void initPreviewViews() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point displaysize = new Point();
        display.getSize(displaysize);
        int screenWidth = displaysize.x;
        int screenHeight = displaysize.y;

        pageCount = pdfCore.countPages();
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pageWidth = (screenHeight - thumbSpacing * 10) / 10;
            computeLayout(screenWidth, 16);
        } else if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            pageWidth = (screenWidth - thumbSpacing * 10) / 10;
            computeLayout(screenWidth, 10);
        }

        Bitmap bitmap = pageRenderer.renderPage(pageWidth, -1, 0);

        int pageImageHeight = bitmap.getHeight();
        int pageImageWidth = bitmap.getWidth();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pageImageWidth +
                horizontalPadding, pageImageHeight + verticalPadding, Gravity.CENTER_VERTICAL);
        pageImage.setLayoutParams(params);
        pageImage.setImageBitmap(bitmap);
        pageImage.setX(pageXPositions[0]);

        // Scrubbing on the strip: down and move update currentPage, the image position and the
        // toast; up renders the chosen page and scrolls the reader to it. Returning true keeps the
        // gesture on this view.
        thumbLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() ==
                        MotionEvent.ACTION_DOWN) {
                    // Truncating cast, so with leftMargin 50 and stride 108 a touch at x = 300
                    // gives 250 / 108 = 2.31, page 2, and x = 0 gives -0.46, which truncates to
                    // page 0.
                    int newCurrentPage = (int) ((event.getX() - leftMargin) / pageStride);
                    // Out-of-range indices only clamp currentPage; the image and the toast stay
                    // where they were.
                    if (newCurrentPage < 0 || newCurrentPage >= pageCount) {
                        if (newCurrentPage >= pageCount) {
                            currentPage = pageCount - 1;
                        } else {
                            currentPage = 0;
                        }
                    } else {
                        currentPage = newCurrentPage;
                        pageImage.setX(pageXPositions[currentPage]);
                        if (pageToast == null) {
                            pageToast = Toast.makeText(getActivity(), currentPage + 1 + "/" +
                                    pageCount, Toast.LENGTH_SHORT);
                        } else {
                            pageToast.setText((currentPage + 1) + "/" + pageCount);
                        }
                        pageToast.show();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    int newCurrentPage = (int) ((event.getX() - leftMargin) / pageStride);
                    if (newCurrentPage > pageCount) {
                        pageImage.setX(pageXPositions[pageCount - 1]);
                    } else if (newCurrentPage <= 0) {
                        pageImage.setX(pageXPositions[0]);
                    } else if (newCurrentPage >= 0 && newCurrentPage < pageCount) {
                        pageImage.setX(pageXPositions[newCurrentPage]);
                    }
                    // Renders currentPage, the last in-range page reached during down or move, not
                    // the index computed at this up event.
                    pageImage.setImageBitmap(pageRenderer.renderPage(lastPageWidth, -1,
                            currentPage));
                    // Clamps the reader's page to 0 … count − 1 so touches beyond either end of
                    // the strip land on the first or last page.
                    if (newCurrentPage >= pdfCore.countPages()) {
                        readerView.setDisplayedViewIndex(pdfCore.countPages() - 1);
                    } else if (newCurrentPage < 0) {
                        readerView.setDisplayedViewIndex(0);
                    } else {
                        readerView.setDisplayedViewIndex(newCurrentPage);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Slides the strip up from its own height to its resting place over 200 ms, making it visible
     * as the slide starts so it is seen moving in.
     */
    private void showBottomBar() {
        if (!bottomBarVisible) {
            bottomBarVisible = true;

            Animation animation = new TranslateAnimation(0, 0, convertListLayout.getHeight(), 0);
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    convertListLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            convertListLayout.startAnimation(animation);
        }
    }

    /**
     * Slides the strip down by its height over 200 ms and makes it invisible only when the slide
     * ends, so it stays visible while moving out.
     */
    private void hideBottomBar() {
        if (bottomBarVisible) {
            bottomBarVisible = false;
            Animation animation = new TranslateAnimation(0, 0, 0, convertListLayout.getHeight());
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    convertListLayout.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            convertListLayout.startAnimation(animation);
        }
    }

    /**
     * Recomputes the strip for the new screen width, keeping the pageWidth set in
     * initPreviewViews. It then puts the floating image back on currentPage, clamped to the last
     * page. Single-page documents are skipped.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point displaysize = new Point();
        display.getSize(displaysize);
        int screenWidth = displaysize.x;

        if (pageCount > 1) {
            if (pageCount < 10) {
                leftMargin = (screenWidth - (pageWidth + thumbSpacing) * pageCount) / 2;
            } else {
                leftMargin = (screenWidth - (pageWidth + thumbSpacing) * 10) / 2;
            }

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                computeLayout(screenWidth, 16);
                if (pageXPositions.length >= 0) {
                    if (currentPage < pageCount) {
                        pageImage.setX(pageXPositions[currentPage]);
                    } else {
                        pageImage.setX(pageXPositions[pageCount - 1]);
                    }
                }
            }

            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                computeLayout(screenWidth, 10);
                if (pageXPositions.length >= 0) {
                    if (currentPage < pageCount) {
                        pageImage.setX(pageXPositions[currentPage]);
                    } else {
                        pageImage.setX(pageXPositions[pageCount - 1]);
                    }
                }
            }
        }
    }

    // Computes the thumbnail strip margin and the x position of the page indicator for each page
    private void computeLayout(int screenWidth, int thumbCount) {
        // Saved so later re-renders of the floating image use the width the positions were
        // computed for.
        lastPageWidth = pageWidth;

        // Centres min(pageCount, thumbCount) slots of pageWidth + spacing each. Example: a 1080
        // screen with pageWidth 100 and 5 pages gives (1080 − 5 × 108) / 2 = 270.
        if (pageCount < thumbCount) {
            leftMargin = (screenWidth - (pageWidth + thumbSpacing) * pageCount) / 2;
        } else {
            leftMargin = (screenWidth - (pageWidth + thumbSpacing) * thumbCount) / 2;
        }

        pageXPositions = new float[pageCount];
        int pageXPositionsCount = pageXPositions.length;

        // With no more pages than slots, each page has its own thumbnail and the stride is
        // pageWidth without the spacing. Positions are leftMargin + 108 × i − 7, clamped at 0;
        // page 2 in the example above sits at 270 + 216 − 7 = 479.
        if (pageCount <= thumbCount) {
            pageStride = pageWidth;
            for (int i = 0; i < pageXPositionsCount; i++) {
                float x = leftMargin + (pageWidth + thumbSpacing) * i - (horizontalPadding / 2);
                if (x < 0) {
                    x = 0;
                }
                pageXPositions[i] = x;
            }
        } else {
            // With more pages than slots, pages are spread across the strip minus one thumbnail
            // width. Example: 1080 screen, 10 slots of 108 give leftMargin 0; with 50 pages the
            // stride is (1080 − 100) / 50 = 19.6, so page 10 sits at 196 − 7 = 189.
            pageStride = (screenWidth - leftMargin * 2 - pageWidth) / pageCount;
            for (int i = 0; i < pageCount; i++) {
                float x = leftMargin + pageStride * i - (horizontalPadding / 2);
                if (x < 0) {
                    x = 0;
                }
                // Keeps the image inside the strip's right edge and always pins the last page
                // there: 1080 − 0 − 100 − 14 = 966 in the example above.
                if (x > screenWidth - leftMargin - pageWidth - horizontalPadding || i == pageCount
                        - 1) {
                    pageXPositions[i] = screenWidth - leftMargin - pageWidth - horizontalPadding;
                } else {
                    pageXPositions[i] = x;
                }
            }
        }

        populateThumbnails(thumbCount);
    }

    /**
     * Rebuilds the strip's bitmaps. Every page gets a thumbnail when they fit; otherwise pages are
     * sampled every pageCount / thumbCount, and the last slot always shows the final page.
     * Example: 25 pages and 10 slots give a step of 2, so pages 0, 2, …, 16 and then 24.
     */
    private void populateThumbnails(int thumbCount) {
        if (thumbLayout.getChildCount() > 0) {
            thumbLayout.removeAllViews();
        }
        if (pageCount <= thumbCount) {
            for (int i = 0; i < pageCount; i++) {
                ImageView thumbImage = new ImageView(getActivity());
                // A height of -1 is MATCH_PARENT, so each thumbnail fills the strip's height at
                // width pageWidth, with spacing as its right margin.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) pageWidth,
                        -1);
                params.setMargins(0, 0, ((int) thumbSpacing), 0);
                thumbImage.setImageBitmap(pageRenderer.renderPage(pageWidth, -1, i));
                thumbLayout.addView(thumbImage, params);
            }
        } else {
            int pageStep = pageCount / thumbCount;
            int[] thumbPageNumbers = new int[thumbCount];
            for (int i = 0; i < thumbCount; i++) {
                if (0 + pageStep * i <= pageCount && i != thumbCount - 1) {
                    thumbPageNumbers[i] = 0 + pageStep * i;
                } else {
                    thumbPageNumbers[i] = pageCount - 1;
                }
            }
            for (int i = 0; i < thumbCount; i++) {
                ImageView thumbImage = new ImageView(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) pageWidth,
                        -1);
                params.setMargins(0, 0, ((int) thumbSpacing), 0);
                thumbImage.setImageBitmap(pageRenderer.renderPage(pageWidth, -1, thumbPageNumbers[i]));
                thumbLayout.addView(thumbImage, params);
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    /**
     * Collapsed shows the detail action bar, hides the strip, shows the progress layout unless an
     * error is shown, and restores the system UI. Expanded does the opposite for the bars and the
     * info view. Both refresh the reader and invalidate the menu so onCreateOptionsMenu re-reads
     * isCollapsed; other panel states are ignored.
     */
    @Override
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState
                                            state) {
        if (state == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            bottomActionBar.setVisibility(View.VISIBLE);
            convertListLayout.setVisibility(View.INVISIBLE);
            if (!hasError) {
                detailProgressLayout.setVisibility(View.VISIBLE);
                infoView.setVisibility(View.GONE);
            }
            panelState = state;
            showSystemUi();
            if (readerView != null) {
                readerView.refresh(true);
            }
            isCollapsed = true;
            getActivity().supportInvalidateOptionsMenu();
        } else if (state == SlidingUpPanelLayout.PanelState.EXPANDED) {
            bottomActionBar.setVisibility(View.INVISIBLE);
            convertListLayout.setVisibility(View.VISIBLE);
            detailProgressLayout.setVisibility(View.GONE);
            infoView.setVisibility(View.VISIBLE);
            panelState = state;
            if (readerView != null) {
                readerView.refresh(true);
            }

            isCollapsed = false;
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Cancels the download and drops queued messages so the handler does not update a detached
     * fragment, marks loading cancelled, and frees both native documents.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        super.onDestroy();
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        handler.removeMessages(DOWNLOAD_FINISHED);
        handler.removeMessages(DOWNLOAD_FAILED);
        handler.removeMessages(DOWNLOAD_PROGRESS);
        handler.removeMessages(READY_TIMEOUT);
        isCancelled = true;
        releaseCores();
    }

    /**
     * Nulls each core after destroying it so later callbacks see null and do not reuse freed
     * documents.
     */
    private void releaseCores() {
        if (pdfCore != null) {
            pdfCore.onDestroy();
            pdfCore = null;
        }
        if (pageRenderer != null) {
            pageRenderer.onDestroy();
            pageRenderer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only after a finished download has set pendingTimeout; onDetach removes this message
        // again.
        if (pendingTimeout) {
            handler.sendEmptyMessageDelayed(READY_TIMEOUT, READY_TIMEOUT_DELAY);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels the page toast so it does not stay on screen after the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (pageToast != null)
            pageToast.cancel();
    }

    /**
     * MuPDFCore subclass that draws one whole page into a new bitmap, used for the thumbnails and
     * the floating page image.
     */
    class PageRenderer extends MuPDFCore {
        public PageRenderer(Context context, String filename) throws Exception {
            super(context, filename);
        }

        public Bitmap renderPage(float maxWidth, int maxHeight, int index) {
            PointF pageSize = getPageSize(index);
            float width = pageSize.x;
            float height = pageSize.y;

            // Takes the larger of the two ratios; callers pass maxHeight -1, which makes the
            // height ratio negative, so width decides. Example: a 400 × 600 page with maxWidth 100
            // scales by 0.25 to a 100 × 150 bitmap.
            float scale = Math.max(maxWidth / width, maxHeight / height);
            Point size = new Point((int) (width * scale), (int) (height * scale));
            Bitmap bmp = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);

            // Draws the full page as one patch at the origin, at the bitmap's own size, with a new
            // cookie on each call.
            drawPage(bmp, index, size.x, size.y, 0, 0, size.x, size.y, new Cookie());

            return bmp;
        }
    }

    /**
     * Restores the system UI and the action bar only when the fragment is added and the bar is
     * hidden, so calls in other states change nothing.
     */
    private void showSystemUi() {
        if (isAdded() && !((android.support.v7.app.ActionBarActivity) getActivity()).getSupportActionBar().isShowing()) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(0);
            ((android.support.v7.app.ActionBarActivity) getActivity()).getSupportActionBar().show();
            readerView.setBackgroundColor(getResources().getColor(R.color
                    .activity_base_color));
        }
    }

    /**
     * Static, holding the fragment weakly, so queued messages do not keep a finished fragment in
     * memory; the main looper makes every update run on the UI thread whatever thread sent it.
     */
    private static class PreviewHandler extends Handler {

        private final WeakReference<DocumentPreviewFragment> fragmentRef;

        public PreviewHandler(DocumentPreviewFragment fragment) {
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            DocumentPreviewFragment fragment = fragmentRef.get();
            // The fragment may already have been collected, in which case the message is dropped.
            if (null == fragment) {
                return;
            }
            switch (msg.what) {
                case DOWNLOAD_FINISHED:
                    fragment.pendingTimeout = true;
                    break;
                case DOWNLOAD_FAILED:
                    fragment.showErrorRes(R.string.tip_preview_file_download_failed);
                    break;
                case DOWNLOAD_PROGRESS:
                    // The first progress message switches the bars from indeterminate to
                    // determinate; detailProgress may be null, so it is checked before use.
                    fragment.convertProgress.setIndeterminate(false);
                    fragment.convertProgress.setProgress(msg.arg1);
                    if (fragment.detailProgress != null) {
                        fragment.detailProgress.setIndeterminate(false);
                        fragment.detailProgress.setProgress(msg.arg1);
                    }
                    break;
                default:
                    break;
            }

        }

    }
}
