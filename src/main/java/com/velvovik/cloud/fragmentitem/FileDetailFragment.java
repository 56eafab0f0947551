/*
 * Shows one or more images or files in a swipeable pager inside a preview activity, taking the
 * item list and start page from intent extras keyed by an integer gallery mode. onActivityCreated
 * calls initActionViews, which fills items and currentPosition, works out read-only access from
 * file or mount permissions, and then builds the pager in checkDetailMode. Page changes flow back
 * through updateIndicator to the action bar title, the index counter and the last-edit line. Menu
 * visibility depends on fileDetail, galleryMode, currentPosition and the sliding panel state, and
 * onPanelStateChanged rebuilds the menu so these flags are read again. Taps toggle a full-screen
 * state by hiding or showing the action bar.
 */
package com.velvovik.cloud.fragmentitem;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.listener.SlidingPanelStateListener;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FilePermission;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.gallery.touchwedgit.GalleryPagerAdapter;
import com.velvovik.cloud.gallery.touchwedgit.GalleryViewPager;
import com.velvovik.cloud.gallery.touchwedgit.ItemPagerAdapter;
import com.velvovik.cloud.gallery.widget.ImageLoadLayout;
import com.velvovik.cloud.manager.FileDatabaseManager;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.exception.ActionException;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.HashUtil;
import com.velvovik.library.util.ToastUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Implements the click and panel listeners so the pager adapter, which gets this fragment in
 * checkDetailMode, and the sliding panel can report back to it.
 */
public class FileDetailFragment extends BasePreviewFragment implements View.OnClickListener, SlidingPanelStateListener {

    private View bottomActionView;
    private TextView lastTimeDescView;
    private GalleryViewPager viewPager;
    /**
     * Holds mixed types: FileData for a local picture list, FileData3 for cloud files, or a plain
     * String path in mode 4, so every reader checks instanceof before casting.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private GalleryPagerAdapter galleryAdapter;
    /**
     * currentPosition stays -1 when no start item was found; the read-only check and the last menu
     * branch both treat -1 as no selection.
     */
    private int galleryMode, currentPosition = -1;
    private SlidingUpPanelLayout.PanelState panelState;
    /**
     * lastTimeVisible decides whether the last-edit line may appear at all; panelCollapsed mirrors
     * the sliding panel so onCreateOptionsMenu can pick its items.
     */
    private boolean lastTimeVisible = true, panelCollapsed = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu below is called for this fragment.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.yk_fragment_gallery_view, null);
        bindViews(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs before the visibility toggles below so the fileDetail branch can override the
        // visibility checkDetailMode gives the last-edit line.
        initActionViews();

        // File-detail mode shows the bottom action bar and hides the last-edit text; other modes
        // do the reverse.
        if (fileDetail) {
            lastTimeDescView.setVisibility(View.GONE);
        } else {
            bottomActionView.setVisibility(View.GONE);
        }

        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }

        // Rebuilds the menu now that galleryMode and currentPosition are known.
        getActivity().supportInvalidateOptionsMenu();
    }

    private void bindViews(View view) {
        bottomActionView = view.findViewById(R.id.file_detail_action_bottom_ll);
        lastTimeDescView = (TextView) view.findViewById(R.id.gallery_lasttime_desc_tv);
        viewPager = (GalleryViewPager) view.findViewById(R.id.viewer);
    }

    /**
     * Builds the pager over items, so initActionViews must have set items, currentPosition and
     * galleryMode first; swipe-back is turned off on BaseActivity hosts while the pager is shown.
     */
    private void checkDetailMode() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setSwipeBackEnable(false);
        }
        lastTimeDescView.setVisibility(lastTimeVisible ? View.VISIBLE : View.GONE);

        // The adapter gets the start position and mode at construction and this fragment as its
        // click listener.
        galleryAdapter = new GalleryPagerAdapter(getActivity(), items, currentPosition, galleryMode, this);
        galleryAdapter.setOnPageSelectedListener(new ItemPagerAdapter.OnPageSelectedListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps currentPosition in step with the pager so later menu rebuilds see the
                // visible page.
                currentPosition = position;
                updateIndicator(position);
            }
        });
        viewPager.setAdapter(galleryAdapter);
        // Keeps up to three pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.view_pager_margin));
        // Jumps without animation so the pager opens directly on the chosen item.
        viewPager.setCurrentItem(currentPosition, false);
    }

    /**
     * Reads the intent, fills items and currentPosition for the gallery mode, then derives the
     * read-only flag; a missing mode extra gives 0, which is handled like mode 3.
     */
    private void initActionViews() {

        Intent intent = getActivity().getIntent();
        galleryMode = intent.getIntExtra("gallery_mode", 0);
        ArrayList<String> localUrls = new ArrayList<>();

        if (galleryMode == 2) { // 传入的本地图片列表
            String localFilePath = intent.getStringExtra("localFilePath");
            ArrayList<String> localPics = intent.getStringArrayListExtra("pic_array_list");
            // Gives -1 when the opened path is not in the list; opening "b.jpg" from ["a.jpg",
            // "b.jpg"] gives 1.
            currentPosition = localPics.indexOf(localFilePath);

            // A fresh list is built here, while the other modes append to the initial empty list.
            items = new ArrayList<>();
            for (int i = 0; i < localPics.size(); i++) {
                FileData fileData = new FileData();
                fileData.setPath(localPics.get(i));
                items.add(fileData);
            }

        } else if (galleryMode == 3 || galleryMode == 0) { // 传入的单个文件数据
            // Single-file modes hide the "n of m" counter in the custom action bar view.
            if (getActivity() instanceof ActionBarActivity) {
                if (((ActionBarActivity) getActivity()).getSupportActionBar() != null) {
                    ((ActionBarActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.gallery_indexer_tv).setVisibility(View.INVISIBLE);
                }
            }

            FileData3 fileData = intent.getParcelableExtra("filedata");
            if (fileData != null) {
                // The last-edit line is shown only when the file has both a positive timestamp and
                // a non-empty editor name.
                lastTimeVisible = fileData.getLastDateline() > 0 && !TextUtils.isEmpty(fileData.getLastMemberName());
                items.add(fileData);

                // Set only when the extra is present; without it items stays empty and
                // currentPosition stays -1.
                currentPosition = 0;

            }
        } else if (galleryMode == 4) { // 传入的单个本地文件
            if (getActivity() instanceof ActionBarActivity) {
                if (((ActionBarActivity) getActivity()).getSupportActionBar() != null) {
                    ((ActionBarActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.gallery_indexer_tv).setVisibility(View.INVISIBLE);
                }
            }

            currentPosition = 0;
            String localFilePath = intent.getStringExtra("localFilePath");

            // The raw path String is stored, so updateIndicator sets an empty title for it and
            // onOptionsItemSelected takes its String branch.
            items.add(localFilePath);

            lastTimeVisible = false;
        } else if (galleryMode == 1) { // 同目录下的图片文件

            String path = intent.getStringExtra("localFilePath");
            String localFilePath = path;

            ArrayList<FileData3> cacheFiles = new ArrayList<>();
            int mountId = intent.getIntExtra("mount_id", -1);

            // A non-empty parent path gets a trailing slash before the folder query.
            path = DateUtil.getParentPath(path);
            if (!(path.equals("")) && !path.endsWith("/")) {
                path += "/";
            }

            ArrayList<FileData3> dirlist = FileDatabaseManager.getInstance().queryFiles(path, mountId, false);
            // An empty folder listing means the file is gone, so the activity closes with a toast
            // and nothing else in this method runs.
            if (dirlist.size() == 0) {
                ToastUtils.showToast(R.string.tip_file_not_exist);
                getActivity().finish();
                return;
            }

            // Only non-folder images are kept, and localUrls and cacheFiles are filled in the same
            // order so an index into one is valid for the other.
            for (FileData3 fileData3 : dirlist) {
                if (fileData3.getDir() != 1 && FileTypeUtils.isImage(fileData3.getFilename())) {
                    localUrls.add(fileData3.getFullpath());
                    cacheFiles.add(fileData3);
                }
            }

            // The start page is the opened path's position among the images, or -1 when it is not
            // one of them.
            currentPosition = localUrls.indexOf(localFilePath);
            items.addAll(cacheFiles);
        }

        // The pager is built only when there is something to show; an empty list only toasts and
        // leaves galleryAdapter null, which onOptionsItemSelected checks.
        if (items.size() > 0) {
            checkDetailMode();
        } else {
            ToastUtils.showToast(R.string.tip_file_not_exist);
        }

        // Only modes 0 and 1 with a found start item reach the permission check below, where the
        // items are FileData3.
        if (galleryMode == 3 || galleryMode == 2 || galleryMode == 4 || currentPosition == -1) {

        } else {
            boolean readonly = false;

            FileData3 clickData = (FileData3) items.get(currentPosition);

            // For previewType 1 the file's own permission decides; otherwise the mount's
            // permission is used, replaced by the stored file permission only for mounts with a
            // positive enterprise id.
            if (previewType == 1) {
                FilePermission filePermission = clickData.getPermission();
                readonly = filePermission.isReadonly();
            } else {
                MountInfo2 mountInfo = MountDataBaseManager.getInstance().getMount(clickData.getMountId());
                FilePermission mountPermission = mountInfo.getPermission();
                int entId = mountInfo.getEntId();

                if (mountPermission != null) {
                    FileData3 dbData = FileDatabaseManager.getInstance().getFileByPath(clickData.getFullpath(), clickData.getMountId());

                    if (dbData != null) {
                        FilePermission filePermission = dbData.getPermission();

                        // An entId of 0 or a missing file permission falls back to the mount's
                        // permission; an entId of 5 with a file permission uses the file's.
                        if (entId <= 0 || filePermission == null) {
                            readonly = mountPermission.isReadonly();
                        } else {
                            readonly = filePermission.isReadonly();
                        }
                    } else {
                        readonly = mountPermission.isReadonly();
                    }
                }

                // In the mount branch a writable file shows the tip for its enterprise level; a
                // read-only one shows none.
                if (!readonly) {
                    String levelName = CloudHelper.getLevelName(entId);
                    showLevelTip(levelName);
                }
            }

            // Stores the result in the shared isReadonly field and pushes it to the hosting
            // preview activity.
            isReadonly = readonly;
            previewActivity.setReadonly(isReadonly);
        }
    }

    @Override
    protected void retryLoad() {

    }

    @Override
    protected long getMaxPreviewSize() {
        // 100 * 1024 * 1024 = 104857600 bytes, that is 100 MiB.
        return 100 * 1024 * 1024;
    }

    /**
     * Writes the one-based index and the item's file name into the custom action bar view;
     * position 2 of 5 items shows "3 of 5".
     */
    private void updateIndicator(int position) {
        if (getActivity() instanceof ActionBarActivity) {
            if (((ActionBarActivity) getActivity()).getSupportActionBar() != null) {
                View view = ((ActionBarActivity) getActivity()).getSupportActionBar().getCustomView();
                String indexStr = (position + 1) + " of " + items.size();
                String title = "";

                Object object = items.get(position);
                if (object instanceof FileData3) {
                    FileData3 fileData = (FileData3) items.get(position);
                    title = fileData.getFilename();
                    // The last-edit dateline is in seconds and is scaled by 1000 to milliseconds
                    // before it is formatted as a date.
                    lastTimeDescView.setText(String.format(getString(R.string.format_the_lasttime_fixed_desc), fileData.getLastMemberName(),
                            DateUtil.formatDate(fileData.getLastDateline() * 1000L, "yyyy-MM-dd", getActivity())));

                    // In file-detail mode the host activity is told which file is now current.
                    if (fileDetail && previewActivity != null) {
                        previewActivity.updateFileData(fileData);
                    }
                } else if (object instanceof FileData) {
                    FileData fileData = (FileData) items.get(position);
                    title = fileData.getFilename();
                }

                ((TextView) view.findViewById(R.id.gallery_indexer_tv)).setText(indexStr);
                ((TextView) view.findViewById(R.id.gallery_title_tv)).setText(title);
            }
        }
    }

    /**
     * Shows the last-edit line only when the caller asks and the item has last-edit data; does
     * nothing before the views are bound.
     */
    public void setContentVisible(boolean visible) {
        if (lastTimeDescView != null) {
            lastTimeDescView.setVisibility(visible && lastTimeVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * fileDetail is checked before galleryMode, and the last branch runs only for the remaining
     * modes, such as 0 and 1, when a start item was found.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.yk_menu_gallery_preview, menu);

        if (fileDetail) {
            // With the panel collapsed the function menu is hidden; once it is expanded the
            // function menu shows without save-to-library, and onPanelStateChanged rebuilds the
            // menu on each change.
            if (panelCollapsed) {
                menu.findItem(R.id.menu_btn_function).setVisible(false);
            } else {
                menu.findItem(R.id.menu_btn_function).setVisible(true);
                menu.findItem(R.id.menu_btn_save_to_library).setVisible(false);
            }

        } else if (galleryMode == 3 || galleryMode == 2) {
            menu.findItem(R.id.menu_btn_function).setVisible(false);
        } else if (galleryMode == 4) {
            menu.findItem(R.id.menu_btn_function).setVisible(true);
            menu.findItem(R.id.menu_btn_save_to_library).setVisible(false);
            menu.findItem(R.id.menu_btn_share).setVisible(false);
            menu.findItem(R.id.menu_btn_send_another).setVisible(false);
            menu.findItem(R.id.menu_btn_use_another).setVisible(false);

        } else if (currentPosition != -1) {

            // previewType 1 hides share; any other type hides save-to-library.
            if (previewType == 1) {
                menu.findItem(R.id.menu_btn_share).setVisible(false);
            } else {
                menu.findItem(R.id.menu_btn_save_to_library).setVisible(false);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Picks the pager's selected item and dispatches by type: FileData3 goes to the base handler
     * through the shared fileData field, and a String path handles only the add-phone-photo item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (galleryAdapter == null) {
            return super.onOptionsItemSelected(item);
        }
        Object object = items.get(galleryAdapter.getSelectedPosition());

        if (object != null) {
            if (object instanceof FileData3) {
                // handleMenuItem works on the shared fileData field, so it is set first.
                fileData = (FileData3) object;
                handleMenuItem(item);
            } else if (object instanceof String) {
                switch (item.getItemId()) {
                    case R.id.menu_btn_add_cellphone_photo:
                        String url = (String) object;
                        String filehash = null;
                        try {
                            // The file hash comes from the URL's query string when there is one; a
                            // malformed URL is logged and falls through to the hash fallback.
                            URI uri = new URI(url);
                            String query = uri.getQuery();
                            if (!TextUtils.isEmpty(query)) {
                                Map<?, ?> argMap = DateUtil.parseQuery(query);
                                filehash = (String) argMap.get("filehash");
                            }
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }

                        // 没有 filehash 时，用 url 生成的 key 加后缀 _url 作为缓存文件名
                        filehash = TextUtils.isEmpty(filehash) ? HashUtil.getHash(url) + "_url" : filehash;

                        // The cache file named by the hash is added to the phone-photo path; a
                        // failure shows the exception's message.
                        String localFileName = AppSettings.getCachePath(filehash);
                        String remoteFileName = CloudHelper.getCellphonePhotoPath();

                        try {
                            CloudHelper.addCellphonePhoto(localFileName, remoteFileName);
                            AppDialogs.toast(R.string.toast_add_cellphone_photo_success);
                        } catch (ActionException e) {
                            AppDialogs.toastError(e.getMessage());
                        }
                        break;
                }
            }
        }
        // Always falls through to the base handler, even after handling the item here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * In file-detail mode a tap on a FileData3 item goes to the base handler and toggles full
     * screen only while the panel is expanded; in other modes every tap toggles full screen.
     */
    @Override
    public void onClick(View v) {
        if (fileDetail) {
            switch (v.getId()) {
            }

            // galleryAdapter is null when there were no items, so object is then null and fails
            // the instanceof test.
            Object object = galleryAdapter != null ? items.get(galleryAdapter.getSelectedPosition()) : null;
            if (object instanceof FileData3) {
                fileData = (FileData3) object;
                super.onClick(v);
            }

            if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                initPreviewViews();
            }
        } else {
            initPreviewViews();
        }
    }

    /**
     * A showing action bar is hidden with low-profile system bars and a hidden one is shown again;
     * outside file-detail mode the last-edit line follows the bar.
     */
    private void initPreviewViews() {
        if (getActivity() instanceof ActionBarActivity) {
            if (((ActionBarActivity) getActivity()).getSupportActionBar() != null) {
                if (((ActionBarActivity) getActivity()).getSupportActionBar().isShowing()) {
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    ((ActionBarActivity) getActivity()).getSupportActionBar().hide();
                    if (!fileDetail) {
                        setContentVisible(false);
                    }

                } else {
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    ((ActionBarActivity) getActivity()).getSupportActionBar().show();
                    if (!fileDetail) {
                        setContentVisible(true);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait or landscape only: the adapter is refreshed, and the visible page's
        // ImageLoadLayout, found by its "iv" plus position tag, is given its item and the gallery
        // mode again.
        if ((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) && viewPager != null) {

            galleryAdapter.notifyDataSetChanged();
            ImageLoadLayout imageLoadLayout = (ImageLoadLayout) viewPager.findViewWithTag("iv" + galleryAdapter.getSelectedPosition());

            int position = galleryAdapter.getSelectedPosition();

            imageLoadLayout.setData(items.get(position), galleryMode);
        }
    }

    @Override
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState state) {

        // Collapsing fades the bottom action bar in and shows a hidden action bar again; expanding
        // fades it out. Each case updates panelCollapsed and rebuilds the menu, and other states
        // are ignored.
        if (state == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            panelState = state;
            bottomActionView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
            bottomActionView.setVisibility(View.VISIBLE);

            if (!((ActionBarActivity) getActivity()).getSupportActionBar().isShowing()) {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                ((ActionBarActivity) getActivity()).getSupportActionBar().show();
            }

            panelCollapsed = true;
            getActivity().supportInvalidateOptionsMenu();

        } else if (state == SlidingUpPanelLayout.PanelState.EXPANDED) {
            bottomActionView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
            bottomActionView.setVisibility(View.INVISIBLE);
            panelState = state;
            panelCollapsed = false;

            getActivity().supportInvalidateOptionsMenu();
        }
    }

}
