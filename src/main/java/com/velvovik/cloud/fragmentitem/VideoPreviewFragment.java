/*
 * Plays a video file as a looping preview, from a local cached copy when one exists or from a
 * download URL fetched from the server otherwise. Loading starts in onActivityCreated through
 * retryLoad. A cache hit, or a successful onResponse, sets videoUrl and registers the surface
 * listener. onSurfaceTextureAvailable then builds a MediaPlayer on that surface. In detail mode
 * preparation waits for the play button; otherwise initActionViews prepares at once, and
 * onPrepared sizes the picture and starts playback. The panel state and orientation decide through
 * setContentVisible whether the system bars and action bar are shown.
 */
package com.velvovik.cloud.fragmentitem;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.data.UrlListData;
import com.velvovik.cloud.listener.SlidingPanelStateListener;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.exception.FileException;
import com.velvovik.library.exception.ApiException;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.IOException;

/**
 * One object acts as the listener for the player, the texture surface, clicks, the media
 * controller, the sliding panel and the URL fetch, so the fields below carry state from one
 * callback to the next.
 */
public class VideoPreviewFragment extends BasePreviewFragment
        implements
        MediaPlayer.OnPreparedListener,
        TextureView.SurfaceTextureListener,
        View.OnClickListener,
        MediaController.MediaPlayerControl,
        SlidingPanelStateListener,
        HttpEngine.ResponseCallback {

    private View bottomActionLayout;

    private TextView playTextView;

    private RelativeLayout contentLayout;

    private ProgressBar loadingProgress;

    private TextView descriptionText;

    private TextureView textureView;

    //播放相关
    private MediaPlayer mediaPlayer;

    private MediaController mediaController;

    /**
     * Holds the last state reported by onPanelStateChanged; it stays null until the first report,
     * so every check against EXPANDED fails before then.
     */
    private SlidingUpPanelLayout.PanelState panelState;

    /**
     * Set true when the panel expands and false when it collapses; it is only read in the DRAGGING
     * branch.
     */
    private boolean detailHidden;

    /**
     * The video width and height stay zero until onPrepared fills them, which is what
     * checkDetailMode tests.
     */
    private int videoWidth;

    private int videoHeight;

    private String videoUrl;

    /**
     * Set from AppSettings.isUntrustedUrl for a fetched URL; the player's error listener reads it
     * to pick which message to show.
     */
    private boolean isInnerServer;

    /**
     * Starts true, so the function menu item stays hidden in detail mode until the panel first
     * expands.
     */
    private boolean isPanelCollapsed = true;

    /**
     * Changes only in onConfigurationChanged, so it is false until the first portrait or landscape
     * change arrives.
     */
    private boolean isLandscape;

    /**
     * The pending download-URL fetch; onDetach cancels it.
     */
    private AsyncTask loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here; the fragment manager adds it later.
        View view = inflater.inflate(R.layout.activity_video_preview, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (fileDetail) {
            // Detail mode shows the bottom action bar and starts loading at once.
            bottomActionLayout.setVisibility(View.VISIBLE);
            contentLayout.setBackgroundResource(R.color.activity_base_color);
            retryLoad();
        } else {
            // Outside detail mode errors appear in white, and the info view is hidden.
            errorDescText.setTextColor(Color.WHITE);
            infoView.setVisibility(View.GONE);
            // Outside detail mode the load starts 300 ms after the activity is created, not
            // immediately, and only if the fragment is still attached by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        retryLoad();
                    }
                }
            }, 300);
        }
    }

    private void bindViews(View view) {
        bottomActionLayout = view.findViewById(R.id.file_detail_action_bottom_ll);
        playTextView = (TextView) view.findViewById(R.id.video_preview_detail_play_tv);
        contentLayout = (RelativeLayout) view.findViewById(R.id.video_preview_content_rl);
        loadingProgress = (ProgressBar) view.findViewById(R.id.video_loading_pb);
        descriptionText = (TextView) view.findViewById(R.id.video_preview_description_tv);
        textureView = (TextureView) view.findViewById(R.id.video_preview_content_texture_view);
        // Clicks on the play text go to this fragment's onClick, which starts preparation.
        playTextView.setOnClickListener(this);
    }

    @Override
    protected void retryLoad() {
        // The extra defaults to 0; onCreateOptionsMenu hides the share item when it is 1.
        previewType = previewActivity.getIntent().getIntExtra("preview_type", 0);
        int modelType = fileData.getMountId();
        getActivity().setTitle(fileData.getFilename());
        // A cache hit plays the local file without any network call. A miss starts an async fetch
        // whose result arrives in onResponse.
        if (CloudHelper.isFileCached(fileData.getFilehash(), fileData.getFilesize(), fileData.getFilename())) {
            String cachedPath = AppSettings.getCachedFilePath(fileData.getFilehash(), fileData.getFilename());
            videoUrl = "file://" + cachedPath;
            try {
                // If the copy fails, the error is shown and the method returns before the surface
                // listener is set, so no player is ever created.
                CloudHelper.copyCachedFile(cachedPath, fileData.getFilehash(), fileData.getFilesize());
            } catch (ApiException e) {
                showError2(getString(R.string.tip_open_file_with_excepiton));
                return;
            }
            if (fileDetail) {
                hasError = false;
                progressView.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.GONE);
            }
            // Making the texture visible and setting the listener is what leads to
            // onSurfaceTextureAvailable, where the player is built.
            textureView.setVisibility(View.VISIBLE);
            textureView.setSurfaceTextureListener(this);
        } else {
            loadTask = CloudApi.getInstance().fetchDownloadUrlAsync(modelType, fileData.getFilehash(), "", true, VideoPreviewFragment.this);
        }
    }

    @Override
    protected long getMaxPreviewSize() {
       // 100 * 1024 * 1024 = 104,857,600 bytes.
       return 100 * 1024 * 1024;
    }

    /**
     * Re-applies the aspect-ratio transform once the video size is known.
     */
    public void checkDetailMode() {
        // The size is zero before onPrepared, so surface size changes that come earlier leave the
        // transform alone.
        if (videoWidth > 0 && videoHeight > 0) {
            adjustTextureAspect(videoWidth, videoHeight);
        }
    }

    /**
     * Expects mediaPlayer to already hold a data source and surface, as onSurfaceTextureAvailable
     * sets them. Any exception thrown during this setup hides the texture and shows a generic info
     * message.
     */
    public void initActionViews() {
        try {
            setLoadingVisible2(true);
            mediaController = new MediaController(getActivity());
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    textureView.setVisibility(View.GONE);
                    setLoadingVisible2(false);
                    if (isInnerServer) {
                        showError2(getString(R.string.yk_file_preview_error_inner_server));
                    } else {
                        showInfo(getString(R.string.yk_file_preview_error_exception));
                    }
                    // Returning false reports the error as unhandled, so the player also signals
                    // completion.
                    return false;
                }
            });
            textureView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (mediaController != null) {
                        mediaController.show();
                    }
                    // In detail mode, a tap while the panel is not expanded is consumed by
                    // returning true, and content visibility is left as it is.
                    if (fileDetail) {
                        if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                            // The fullscreen flag counts as hidden, so a tap shows the content;
                            // without it, a tap hides it. Returning false lets the touch go on to
                            // other handlers.
                            setContentVisible((getActivity().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
                            return false;
                        }
                    } else {
                        setContentVisible((getActivity().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
                        return false;
                    }
                    return true;
                }
            });
            // prepareAsync returns at once, and onPrepared carries on when the player is ready.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            textureView.setVisibility(View.GONE);
            setLoadingVisible2(false);
            showInfo(getString(R.string.yk_file_preview_error_exception));
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        setLoadingVisible2(false);
        setContentVisible(true);
        // The controller is bound to this fragment and anchored before show(), so its buttons
        // drive the MediaPlayerControl methods below.
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(textureView);
        mediaController.setEnabled(true);
        mediaController.show();
        // The real video size is known only at this point, so the aspect transform is applied
        // here, just before playback starts.
        videoWidth = player.getVideoWidth();
        videoHeight = player.getVideoHeight();
        adjustTextureAspect(videoWidth, videoHeight);
        mediaPlayer.start();
    }


    private void setContentVisible(boolean isDetailVisible) {
        // SYSTEM_UI_FLAG_VISIBLE is 0, so flags are only ever added. For example, landscape with
        // hidden detail gives LAYOUT_FULLSCREEN, LAYOUT_STABLE, FULLSCREEN and LOW_PROFILE.
        int visibility = View.SYSTEM_UI_FLAG_VISIBLE;
        if (isLandscape) {
            visibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        if (!isDetailVisible) {
            visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        getActivity().getWindow().getDecorView().setSystemUiVisibility(visibility);

        // In portrait the action bar follows isDetailVisible, and in landscape it is always
        // hidden.
        if (getActivity() instanceof ActionBarActivity && ((ActionBarActivity) getActivity()).getSupportActionBar() != null) {
            if (!isLandscape) {
                if (isDetailVisible) {
                    ((ActionBarActivity) getActivity()).getSupportActionBar().show();
                } else {
                    ((ActionBarActivity) getActivity()).getSupportActionBar().hide();
                }
            } else {
                ((ActionBarActivity) getActivity()).getSupportActionBar().hide();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //just handle landscape or portrait
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            //now both landscape and panel is expanded
            if (isLandscape && panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                setContentVisible(false);
            } else if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                setContentVisible(true);
            }
        }
    }

    @Override
    public void onResponse(int tag, Object data, int statusCode) {
        // A status of 1 is shown as the network being unavailable, without looking at data.
        if (statusCode == 1) {
            showError2(getString(R.string.tip_net_is_not_available));
        } else {
            if (data != null) {
                UrlListData result = (UrlListData) data;
                if (result.getCode() == 200) {

                    String[] urls = result.getUrls();
                    if (fileDetail) {
                        // The detail progress layout is hidden on any 200 reply, even one whose
                        // URL list is empty.
                        detailProgressLayout.setVisibility(View.GONE);
                    }
                    if (urls != null && urls.length > 0) {
                        // Only the first URL is used. Setting the surface listener here starts the
                        // same player path as a cache hit.
                        videoUrl = urls[0];
                        hasError = false;
                        textureView.setVisibility(View.VISIBLE);
                        textureView.setSurfaceTextureListener(this);

                        // The error listener added in initActionViews reads this flag to choose
                        // between its two messages.
                        isInnerServer = AppSettings.isUntrustedUrl(videoUrl);

                    } else {
                        showError2(getString(R.string.tip_connect_server_failed));
                    }
                } else {
                    showError2(result.getErrorMsg());
                }
            } else {
                showError2(getString(R.string.tip_connect_server_failed));
            }
        }
    }

    private void setLoadingVisible2(boolean isVisible) {
        loadingProgress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Outside detail mode the message is also written to the description text, on top of the base
     * showError.
     */
    private void showError2(String errorInfo) {
        showError(errorInfo);
        if (!fileDetail) {
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setText(errorInfo);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling the pending fetch with interruption allowed keeps its result from being
        // handled after detach.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (mediaPlayer != null) {
            // The player is paused only if it is playing, then stopped and released.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }


    /**
     * Unlike showError2, this skips the base error display and only fills the description text, in
     * both modes.
     */
    private void showInfo(String infoString) {
        descriptionText.setVisibility(View.VISIBLE);
        descriptionText.setText(infoString);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.yk_menu_video_preview, menu);
        // Detail mode keys on the panel: collapsed hides the function item, expanded shows it and
        // hides save-to-library. Outside detail mode, previewType 1 hides share and any other
        // value hides save-to-library.
        if (fileDetail) {
            if (isPanelCollapsed) {
                MenuItem functionItem = menu.findItem(R.id.menu_btn_function);
                functionItem.setVisible(false);
            } else {
                MenuItem functionItem = menu.findItem(R.id.menu_btn_function);
                functionItem.setVisible(true);
                MenuItem item = menu.findItem(R.id.menu_btn_save_to_library);
                item.setVisible(false);
            }

        } else {
            if (previewType == 1) {
                MenuItem item = menu.findItem(R.id.menu_btn_share);
                item.setVisible(false);
            } else {
                MenuItem item = menu.findItem(R.id.menu_btn_save_to_library);
                item.setVisible(false);

            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handleMenuItem runs before the superclass handler, whose result is returned.
        handleMenuItem(item);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState newState) {
        panelState = newState;
        // Both collapse and expand invalidate the menu, so onCreateOptionsMenu runs again with the
        // new isPanelCollapsed. DRAGGING and any other state only update panelState.
        if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            setContentVisible(true);
            setLoadingVisible2(false);
            bottomActionLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
            bottomActionLayout.setVisibility(View.VISIBLE);
            detailHidden = false;
            isPanelCollapsed = true;
            getActivity().supportInvalidateOptionsMenu();
        } else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            bottomActionLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
            bottomActionLayout.setVisibility(View.INVISIBLE);
            detailHidden = true;
            isPanelCollapsed = false;
            getActivity().supportInvalidateOptionsMenu();
        } else if (newState == SlidingUpPanelLayout.PanelState.DRAGGING) {
            if (detailHidden) {
                return;
            }
        }

    }

    @Override
    public void onClick(View view) {
        // The superclass handler runs first, for any click.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.video_preview_detail_play_tv:
                // Pressing play switches the background to color_0, hides the play text and starts
                // preparing the player built for the current surface.
                contentLayout.setBackgroundResource(R.color.color_0);
                playTextView.setVisibility(View.INVISIBLE);
                initActionViews();
                break;
        }
    }

    /**
     * Creates a new player whenever a surface becomes available, releasing the one before. In
     * detail mode playback waits for the play button; otherwise it starts preparing at once.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {

        // Any earlier player is released before a new one is made, so each surface has its own
        // player.
        Surface surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            Uri uri = Uri.parse(videoUrl);
            mediaPlayer.setDataSource(getActivity(), uri);
            mediaPlayer.setSurface(surface);
            // An IOException from setDataSource is only logged, and the steps below still run.
            // Looping makes playback restart from the beginning when it ends.
            mediaPlayer.setLooping(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Detail mode shows the play button and waits for it.
        if (fileDetail) {
            playTextView.setVisibility(View.VISIBLE);
        } else {
            initActionViews();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
        // Size changes redo the aspect transform once the video size is known.
        checkDetailMode();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning false tells the TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    /**
     * Letterboxes the video inside the texture view with a scale-and-translate matrix that keeps
     * the aspect ratio. Example: a 1080x1920 view with a 1920x1080 video gives aspect 0.5625;
     * 1080*0.5625 = 607 is less than 1920, so the target is 1080x607 with dx 0 and dy (1920-607)/2
     * = 656.
     */
    private void adjustTextureAspect(int videoWidth, int videoHeight) {
        int textureWidth = textureView.getWidth();
        int textureHeight = textureView.getHeight();
        int targetWidth;
        int targetHeight;
        double aspect = videoHeight / (double) videoWidth;

        if (textureHeight > (int) (textureWidth * aspect)) {
            targetWidth = textureWidth;
            targetHeight = (int) (aspect * textureWidth);
        } else {
            targetHeight = textureHeight;
            targetWidth = (int) (textureHeight / aspect);
        }

        int dx = (textureWidth - targetWidth) / 2;
        int dy = (textureHeight - targetHeight) / 2;

        Matrix matrix = new Matrix();
        textureView.getTransform(matrix);
        // setScale replaces the matrix read just above, so no earlier scale or translation carries
        // over. The scale is a fraction of the view size because the texture is drawn over the
        // whole view by default.
        matrix.setScale((float) targetWidth / textureWidth, (float) targetHeight / textureHeight);
        matrix.postTranslate(dx, dy);
        textureView.setTransform(matrix);
    }

    //=====================================MediaControllerControl=================================

    @Override
    public void start() {
        // The controller calls start, pause and seekTo directly on the current player.
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        // Any exception from the player is reported as a duration of 0.
        try {
            return mediaPlayer.getDuration();
        } catch (Exception ex) {
            return 0;
        }
    }

    @Override
    public int getCurrentPosition() {
        try {
            // This reports 0 whenever the player is null or not playing, including while it is
            // paused.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                return mediaPlayer.getCurrentPosition();
            } else {
                return 0;
            }
        } catch (Exception ex) {
            return 0;
        }
    }

    @Override
    public void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    @Override
    public boolean isPlaying() {
        try {
            return mediaPlayer.isPlaying();
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public int getBufferPercentage() {
        // A constant 0, so the controller never shows a buffered range.
        return 0;
    }

    @Override
    public boolean canPause() {
        // These three answer true, so the controller always offers pause and seek both ways.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }
}
