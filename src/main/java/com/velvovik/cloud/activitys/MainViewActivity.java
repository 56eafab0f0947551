/*
 * Runs the app's main tabbed screen. On creation it shows a progress layout, starts background
 * services and registers a broadcast receiver. The real four-page interface (messages, library,
 * contacts, settings) is built by initialize(), which runs when handler message 1 or the
 * ACTION_MAIN_VIEW_INIT broadcast arrives. Pages are looked up by fragment tag, and broadcasts are
 * routed to the matching page fragment. A main-looper handler serialises the back-press reset and
 * the unread-badge refreshes. A static instance is published from onStart until onDestroy.
 */
package com.velvovik.cloud.activitys;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.adapter.CustomViewPager;
import com.velvovik.cloud.adapter.MainPagerAdapter;
import com.velvovik.cloud.broadcast.AppBroadcastReceiver;
import com.velvovik.cloud.chat.SocketChatManager;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.fragmentitem.ContactFragment;
import com.velvovik.cloud.fragmentitem.DialogFragment;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.fragmentitem.LoadableFragment;
import com.velvovik.cloud.fragmentitem.SettingFragment;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.notification.NotificationHelper;
import com.velvovik.cloud.services.CompareService;
import com.velvovik.cloud.services.DownloadService;
import com.velvovik.cloud.services.SyncService;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.popup.PopupMenuItem;
import com.velvovik.library.popup.PopupMenuWindow;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;
import com.velvovik.library.util.ToastUtils;
import com.viewpagerindicator.TabPageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MainViewActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Stays null until setupViews runs, so every page method checks it or goes through
     * getCurrentPageIndex, which falls back to 0.
     */
    private CustomViewPager viewPager;
    /**
     * Processes codes 0, 1 and 5 on the main thread, and holds this activity only weakly.
     */
    private final Handler handler = new MainViewHandler(this);

    /**
     * Both menus are kept in fields so that onPause can dismiss them. Their dismiss listeners then
     * also remove the cover overlay and deselect the anchor.
     */
    private PopupMenuWindow favouritePopup;
    private PopupMenuWindow contactPopup;
    /**
     * The one-time contact tip. Its own click listener dismisses it.
     */
    private PopupWindow tipPopup;

    /**
     * Set in onStart and cleared in onDestroy, so getInstance returns null before the first start
     * and after destruction.
     */
    private static MainViewActivity instance;

    /**
     * Package-private so the static handler can clear it. It is true only during the two-second
     * window after a first back press.
     */
    boolean backPressed;
    private AppBroadcastReceiver broadcastReceiver;

    /**
     * Removes any queued code 5 before sending a new one, so several calls in one burst cause a
     * single badge update. For example, three dialog-list broadcasts in a row leave only one
     * queued message.
     */
    public void refreshIndicator() {
        handler.removeMessages(5);
        handler.sendEmptyMessage(5);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that it takes effect for the window.
        setTheme(R.style.IconTabStyledIndicators);
        // Passing null instead of savedInstanceState means the superclass restores no saved state,
        // including old fragments. The interface is always rebuilt from scratch by initialize.
        super.onCreate(null);
        startBackgroundServices();
        // This placeholder layout stays up until initialize replaces it with activity_main.
        setContentView(R.layout.activity_main_view_progress);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Registered this early so that an ACTION_MAIN_VIEW_INIT broadcast can trigger initialize
        // while the progress layout is showing.
        registerNetworkReceiver();
        startCompareService();
    }


    /**
     * 0: 重置返回键状态，1: 初始化界面，5: 刷新未读消息数
     */
    private static class MainViewHandler extends Handler {
        /**
         * A weak reference keeps a pending delayed message, such as the two-second back-press
         * reset, from holding a finished activity in memory.
         */
        private final WeakReference<MainViewActivity> activityRef;

        public MainViewHandler(MainViewActivity activity) {
            // Binding to the main looper makes handleMessage run on the UI thread whichever thread
            // created the handler, so it can touch views.
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainViewActivity activity = activityRef.get();

            // A collected activity means its window is gone, so the message is dropped.
            if (activity == null) {
                return;
            }

            // Codes other than 0, 1 and 5 are ignored.
            switch (msg.what) {
                case 1:
                    activity.initialize();
                    break;
                case 0:
                    activity.backPressed = false;
                    break;
                case 5:
                    // findViewById returns null when the current layout has no indicator view. In
                    // that case the badge update is skipped rather than failing.
                    TabPageIndicator indicator = (TabPageIndicator) activity.findViewById(R.id
                            .indicator);
                    if (indicator != null) {
                        // Badge slot 0 is the message tab, and it shows the total unread count
                        // across all dialogs.
                        indicator.setBadgeCount(0, ChatDataBaseManager.getInstance()
                                .getTotalUnreadCount());
                    }
                    break;
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes into the custom action-bar view that setupViews installs. Activity.setTitle(int)
        // routes through this override as well, so resource titles land here too. Both forms need
        // setupViews to have run first.
        TextView view = (TextView) getSupportActionBar().getCustomView().findViewById(R.id
                .action_bar_title_tv);
        view.setText(title);
    }

    /**
     * Selects the default enterprise before building the views, so the contact title and fragment
     * read a stored id. Pending uploads open after the pager exists. Because the handler and the
     * broadcast can both call this, each run re-inflates the whole layout.
     */
    private void initialize() {
        selectDefaultMember();
        setupViews();
        openPendingUploads();
        // Runs 200 ms later on the main thread, after initialize and setupViews have returned, so
        // the notification target opens on top of a built main screen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleNotifyIntent(getIntent());
            }
        }, 200L);

        requestPermissions();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void requestPermissions() {
        String[] permissions = new String[]{
                Manifest.permission
                        .WRITE_EXTERNAL_STORAGE,
                Manifest
                        .permission.ACCESS_COARSE_LOCATION};

        // Request code 1219 is matched in onRequestPermissionsResult to show the storage tip.
        CloudHelper.requestRuntimePermissions(this, permissions, 1219
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The current page's fragment gets every permission result as well, whatever the request
        // code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getFragmentAt(getCurrentPageIndex());
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        switch (requestCode) {
            case 1219:
                // Only a storage denial shows a tip. A location denial is accepted silently.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            AppDialogs.showPermissionDeniedTip(R.string.yk_tip_deny_permission_for_externalstorage);
                        }
                    }
                }
                break;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        instance = this;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key-up and returns true, so the superclass never finishes the
        // activity on a single press.
        boolean flag = false;
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            flag = true;
        } else {
            flag = super.onKeyUp(keyCode, event);
        }

        return flag;
    }

    /**
     * Double-press exit. The first press sets the flag, shows a toast and schedules code 0 for
     * 2000 ms later to clear it. Presses at 0 s and 1.5 s finish the activity. Presses at 0 s and
     * 2.5 s just show the toast again.
     */
    public void handleBackPress() {
        if (!backPressed) {
            backPressed = true;
            ToastUtils.show(R.string.exit_with_twice_clicking_back_btn);
            handler.sendEmptyMessageDelayed(0, 2000L);

        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        // Finishing here also finishes StartActivity if it is still alive, so leaving the main
        // screen does not fall back to it.
        if (StartActivity.getInstance() != null) {
            StartActivity.getInstance().finish();
        }

        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Open menus are closed when the screen leaves the foreground.
        if (favouritePopup != null) {
            favouritePopup.dismiss();
        }

        if (contactPopup != null) {
            contactPopup.dismiss();
        }

        // Pause and resume are reported to the application object in pairs.
        GKApplication.getInstance().notifyPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GKApplication.getInstance().notifyResumed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GKApplication.onMainViewDestroyed();
        // Any download notification is removed together with the main screen.
        NotificationHelper.cancelDownloadNotification();

        if (instance != null) {
            instance = null;
        }

        // Pairs with the registration in onCreate, so broadcasts are received for the whole
        // lifetime of the activity, not only while it is visible.
        unregisterNetworkReceiver();
    }

    /**
     * 跳转上传
     */
    private void openPendingUploads() {

        // The application holds the URIs shared into the app. Null means there is nothing to
        // upload.
        if (GKApplication.getInstance().getPendingUris() == null) {
            return;
        }

        ArrayList<Uri> uris = GKApplication.getInstance().getPendingUris();

        for (Uri uri : uris) {
            // Grants read access on each URI to this app's own package before handing the list to
            // FolderActivity.
            grantUriPermission(getPackageName(), uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // FolderActivity receives the upload action and the URI list as extras.
        Intent intent = new Intent(this, FolderActivity.class);
        intent.putExtra("folder_action", "upload_file");
        intent.putExtra("upload_uris",
                uris);
        startActivity(intent);

        // Clearing the list after the launch stops a later initialize run from opening the same
        // uploads again.
        GKApplication.getInstance().clearPendingUris();
    }

    @Override
    public void onClick(View v) {
        // The action-bar title area opens a drop-down. Page 1 shows the favourites menu when at
        // least one mount exists and account info is loaded. Page 2 shows the enterprise switcher
        // when there is more than one enterprise. Other pages do nothing.
        switch (v.getId()) {
            case R.id.action_bar_ll:

                if (getCurrentPageIndex() == 1) {
                    if (MountDataBaseManager.getInstance()
                            .queryMounts(null, null).size() > 0 && CloudApi.getInstance().getAccountInfo() != null) {
                        showFavouriteMenu(v.findViewById(R.id.action_bar_drop_download_iv));
                    }

                } else if (getCurrentPageIndex() == 2 && MountDataBaseManager.getInstance().
                        queryEnts(false).size() > 1) {
                    showContactMenu(v.findViewById(R.id.action_bar_drop_download_iv));
                }
                break;
            default:
        }
    }

    public static MainViewActivity getInstance() {
        return instance;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Every new intent is logged at error level.
        Logger.e("MainViewActivity", "new intent:" + intent);

        // Returning from a message view jumps to page 0, reloads the dialog list, marks the detail
        // view closed and refreshes the unread badge.
        if (intent.getBooleanExtra("back_message_view", false)) {
            setCurrentPage(0, false);
            Fragment fragment = getFragmentAt(0);
            if (fragment != null) {
                ((DialogFragment) fragment).updateList();
                ((DialogFragment) fragment).setDetailOpen(false);
            }
            refreshIndicator();
        }

        // Notification extras are handled for every new intent, after the page switch above.
        handleNotifyIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * 处理消息推送
     */
    protected void handleNotifyIntent(Intent intent) {
        // Only intents flagged has_notify are handled. The dialog is looked up by its id, and a
        // screen opens only if the stored record has a non-empty id. Ids beginning with "remind:"
        // open FileRemindActivity and all others open DialogMessageActivity. Both receive the
        // dialog as dialog_data and are started as a new task.
        if (intent.getBooleanExtra("has_notify", false)) {
            String dialogId = intent.getStringExtra("dialogId");
            DialogData dialogData = ChatDataBaseManager.getInstance().getDialogById(dialogId);
            if (!TextUtils.isEmpty(dialogData.getDialogId())) {
                Intent actionIntent = new Intent();
                if (dialogId.startsWith("remind:")) {
                    actionIntent.setClass(this, FileRemindActivity.class);
                    actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    actionIntent.putExtra("dialog_data", dialogData);
                } else {
                    actionIntent.setClass(this, DialogMessageActivity.class);
                    actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    actionIntent.putExtra("dialog_data", dialogData);
                }

                startActivity(actionIntent);
            }
        }
    }

    /**
     * DownloadService always starts. SyncService starts only when the sync setting is on.
     */
    private void startBackgroundServices() {
        startService(new Intent(this, DownloadService.class));
        if (AppSettings.isSynced(this)) {
            startService(new Intent(this, SyncService.class));
        }
    }

    /**
     * Does nothing before setupViews. When the target is already the current page and refresh is
     * true, onPageSelected is called directly, because the pager does not report re-selecting the
     * current page. The switch itself is not animated.
     */
    public void setCurrentPage(int index, boolean refresh) {
        if (viewPager == null) {
            return;
        }

        if (index == getCurrentPageIndex() && refresh) {
            onPageSelected(index);
        }
        viewPager.setCurrentItem(index, false);
    }

    private void refreshTitle() {
        if (viewPager != null) {
            updateTitle(viewPager.getCurrentItem());
        }
    }

    private int getCurrentPageIndex() {
        // Falls back to 0 before the pager exists, so early callers see the message page.
        return viewPager != null ? viewPager.getCurrentItem() : 0;
    }

    /**
     * Page 2 shows an enterprise name. For example, a stored id of 7 with no matching record falls
     * back to the first enterprise's name, and to title_contact if there are no enterprises or the
     * name is empty. An id of 0 or less shows title_contact directly. Page 0 maps chat connection
     * states 0, 1 and 2 to status titles, and any other state to title_message.
     */
    private void updateTitle(int index) {

        if (index == 2) {

            if (AppSettings.getEntId(this) > 0) {
                EnterpriseData data = MountDataBaseManager.getInstance().getEnt(AppSettings.getEntId
                        (this));
                if (data != null) {
                    setTitle(data.getEntName());
                } else {
                    String entName = "";
                    ArrayList<EnterpriseData> entDatas = MountDataBaseManager.getInstance().queryEnts
                            (false);
                    if (entDatas.size() > 0) {
                        entName = entDatas.get(0).getEntName();
                    }

                    if (TextUtils.isEmpty(entName)) {
                        setTitle(R.string.title_contact);
                    } else {
                        setTitle(entName);
                    }
                }

            } else {
                setTitle(R.string.title_contact);
            }

            return;
        }

        if (index == 0) {
            switch (SocketChatManager.getInstance().getConnectState()) {
                case 0:
                    setTitle(R.string.yk_dialog_title_socket_connect_tip);
                    break;
                case 1:
                    setTitle(R.string.yk_dialog_title_data_obtain_tip);
                    break;
                case 2:
                    setTitle(R.string.yk_dialog_title_socket_disconnect_tip);
                    break;
                default:
                    setTitle(R.string.title_message);
            }
            return;
        }

        // Pages 1 and 3 take their title from the tab-title array at the same index.
        String[] titles = getResources().getStringArray(R.array.main_view_page_tab_items);
        setTitle(titles[index]);

    }

    private void setupViews() {
        // Replaces the progress layout, so the toolbar must be set again on the new view tree.
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // This custom view holds the title TextView written by setTitle and the clickable area
        // wired just below.
        getSupportActionBar().setCustomView(R.layout.action_title_layout);
        View customNav = getSupportActionBar().getCustomView();
        customNav.findViewById(R.id.action_bar_ll).setOnClickListener(this);

        String[] titles = getResources().getStringArray(R.array.main_view_page_tab_items);
        // Icons follow the order of the tab titles: messages, library, contacts, settings.
        int[] icons = new int[]{R.drawable.tab_message_selector, R.drawable.tab_lib_selector, R.drawable.tab_contact_selector,
                R.drawable.tab_setting_selector};
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager(), titles, icons);
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        // A limit of 4 with four pages means no page is destroyed when off screen, so its fragment
        // stays available by tag.
        viewPager.setOffscreenPageLimit(4);
        // Swiping between pages is disabled, so pages change only through the tabs or
        // setCurrentPage.
        viewPager.setHorizontalScrollEnable(false);
        TabPageIndicator tabPageIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        tabPageIndicator.setViewPager(viewPager);
        // Posted so that it runs after the pager is laid out. It opens the library page (index 1)
        // as the start page.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(1, false);
            }
        });
        // Page changes reach this activity through the indicator.
        tabPageIndicator.setOnPageChangeListener(this);
        tabPageIndicator.setWithAnimation(false);
        tabPageIndicator.setBadgeCount(0, ChatDataBaseManager.getInstance()
                .getTotalUnreadCount());
        // This sets the title for the page current right now. When the posted switch to page 1
        // lands, onPageSelected updates it again.
        refreshTitle();
        supportInvalidateOptionsMenu();

        showEditPasswordTip();
    }

    /**
     * Stores the first enterprise's id only when no id is stored yet. For example, a stored 0 with
     * enterprises [12, 30] stores 12, while a stored 30 is left unchanged.
     */
    private void selectDefaultMember() {
        ArrayList<EnterpriseData> entDatas = MountDataBaseManager.getInstance().queryEnts(false);
        if (AppSettings.getEntId(this) == 0 && entDatas != null && entDatas.size() > 0) {
            AppSettings.setEntId(this, entDatas.get(0).getEntId());
        }
    }

    private void showEditPasswordTip() {
        AccountInfoData data = CloudApi.getInstance().getAccountInfo();
        // The account-info flag forces a password-change prompt. It cannot be cancelled, and the
        // key listener consumes back by returning true for KEYCODE_BACK. The button opens the
        // password screen with a first-login extra.
        if (data != null && data.isEditPassword()) {
            DialogHelper dialog = DialogHelper.with(this);
            dialog.setTitle(R.string.yk_edit_password_tip_title)
                    .setMessage(R.string.yk_edit_password_tip_content).setCancelable(false)
                    .setPositiveText(getString(R.string.yk_edit_password_tip_ok_string)).setOnPositiveListener(new DialogHelper.OnDialogClickListener
                            () {
                        @Override
                        public void onClick(DialogInterface dialog) {
                            Intent intent = new Intent(MainViewActivity.this, UserPasswordModifyActivity.class);
                            intent.putExtra("frist_login_edit_passworg", true);
                            startActivity(intent);
                        }
                    }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return (keyCode == KeyEvent.KEYCODE_BACK);
                }
            });

            dialog.create().show();
        }
    }

    /**
     * With the favourites check below, this decides whether the drop-down arrow is shown in
     * onPageSelected.
     */
    private boolean shouldShowContactMenu(int index) {
        int number = MountDataBaseManager.getInstance().queryEnts(false).size();
        return (number > 1) && (index == 2);
    }

    private boolean shouldShowFavouriteMenu(int index) {
        int number = MountDataBaseManager.getInstance().getMountsByEnt().size();
        return (number > 0) && CloudApi.getInstance().getAccountInfo() != null && (index == 1);
    }

    // type 2: 收藏菜单，type 3: 企业切换菜单
    private PopupMenuWindow.OnItemClickListener popupItemListener = new PopupMenuWindow.OnItemClickListener() {
        @Override
        public void onItemClick(PopupMenuItem item, int position, int from) {
            // Favourites menu: the item position plus one becomes collect_type, so the first item
            // opens type 1.
            if (from == 2) {
                Intent intent = new Intent(MainViewActivity.this, FileCollectActivity.class);
                intent.putExtra("collect_type", position + 1);
                MainViewActivity.this.startActivity(intent);

            } else if (from == 3) {
                // Enterprise menu: the clicked title is mapped back to an id, which is stored
                // before the title is refreshed and the contact page reloads.
                String entName = String.valueOf(item.title);
                int entId = MountDataBaseManager.getInstance().getEntIdByName(
                        entName);
                AppSettings.setEntId(MainViewActivity.this, entId);
                refreshTitle();

                Fragment fragment = getFragmentAt(2);
                if (fragment != null) {
                    ((ContactFragment) fragment)
                            .showLoadError();
                }
            }
        }
    };

    private void showFavouriteMenu(final View anchor) {
        // A full-screen cover is shown behind the menu. It is dismissed together with the menu
        // through the dismiss listener.
        View view = LayoutInflater.from(this).inflate(R.layout.cover_page, null);
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                .LayoutParams.MATCH_PARENT);
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        favouritePopup = new PopupMenuWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                .LayoutParams
                .WRAP_CONTENT, 2);
        favouritePopup.setOnItemClickListener(popupItemListener);
        ArrayList<String> favourList = CloudApi.getInstance().getAccountInfo().getFavourList();
        int[] colors = new int[]{R.drawable.circle_orange, R.drawable.circle_yellow, R.drawable.circle_red, R.drawable
                .circle_green, R.drawable.circle_blue, R.drawable.circle_purple};

        // Each of the six colours is paired with the favourite label at the same index, giving one
        // item per colour.
        for (int i = 0; i < colors.length; i++) {
            favouritePopup.addItem(new PopupMenuItem(this, favourList.get(i), colors[i]));
        }

        favouritePopup.show(anchor);
        // The anchor stays selected while the menu is open and is reset on dismiss.
        anchor.setSelected(true);
        favouritePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                anchor.setSelected(false);
                popupWindow.dismiss();
            }
        });
    }

    private void showContactMenu(final View anchor) {
        final View view = LayoutInflater.from(this).inflate(R.layout.cover_page, null);
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup
                        .LayoutParams.MATCH_PARENT);
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        contactPopup = new PopupMenuWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup
                        .LayoutParams
                        .WRAP_CONTENT, 3);
        contactPopup.setOnItemClickListener(popupItemListener);

        ArrayList<EnterpriseData> entDatas = MountDataBaseManager.getInstance().queryEnts(false);
        // One uncoloured item is added per enterprise, in query order. Its title is later used to
        // look up the id.
        for (int i = 0; i < entDatas.size(); i++) {
            contactPopup.addItem(new PopupMenuItem(this, entDatas.get(i).getEntName()));
        }

        contactPopup.show(anchor);
        anchor.setSelected(true);
        contactPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                anchor.setSelected(false);
                popupWindow.dismiss();
            }
        });
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageSelected(int i) {
        updateTitle(i);
        // Finds the current page's fragment with the same tag scheme as getFragmentAt. The contact
        // page calls showLoadError and every other page calls loadContent.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:2131820606:" + viewPager.getCurrentItem());
        if (fragment != null) {
            if (i == 2) {
                ((LoadableFragment) fragment).showLoadError();
            } else {
                ((LoadableFragment) fragment).loadContent();
            }
        }
        // The drop-down arrow is visible only where a click on the title would open a menu.
        getSupportActionBar().getCustomView().findViewById(R.id.action_bar_drop_download_iv).setVisibility((shouldShowFavouriteMenu(i) ||
                shouldShowContactMenu(i)) ? View.VISIBLE : View.GONE);
        supportInvalidateOptionsMenu();

        if (i == 2) {
            showContactTip();
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    private void showContactTip() {
        // Shown only when there is more than one enterprise and the first-view flag is still set.
        // Tapping the overlay dismisses it and clears the flag, so it does not appear again.
        if (MountDataBaseManager.getInstance().queryEnts(false).size() > 1 && AppSettings.isFirstViewContact(this)) {
            View view = getLayoutInflater().inflate(R.layout.yk_ent_contact_tip_pop, null);
            tipPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            View toolbar = findViewById(R.id.toolbar);
            int[] location = new int[2];
            toolbar.getLocationInWindow(location);
            // The vertical offset is computed from the toolbar's top minus its height.
            tipPopup.showAsDropDown(toolbar, 0, toolbar.getTop() - toolbar.getHeight());
            tipPopup.setAnimationStyle(R.style.Animations_PopDownMenu_Fade);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipPopup.dismiss();
                    AppSettings.setFirstViewContact(MainViewActivity.this, false);
                }
            });
        }
    }

    public Fragment getFragmentAt(int position) {
        // The tag is a fixed prefix followed by the page index. A missing fragment is logged and
        // null is returned, and every caller checks for null.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag
                ("android:switcher:2131820606:" + position);

        if (fragment == null) {
            Logger.log(MainViewActivity.class.getSimpleName() + "getCurrentFragment instance get null,page index" +
                    position);
            return null;
        }

        return fragment;
    }

    private void startCompareService() {
        // The login flag from the launching intent is forwarded to CompareService.
        boolean isLogin = getIntent().getBooleanExtra("is_login", false);
        Intent intent = new Intent(this, CompareService.class);
        intent.putExtra("is_login", isLogin);
        startService(intent);
    }

    private void registerNetworkReceiver() {
        // One receiver covers connectivity and all the app actions handled in onReceive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(BroadcastActions.ACTION_MAIN_VIEW_INIT);
        intentFilter.addAction(BroadcastActions.ACTION_DIALOG_LIST_CHANGED);
        intentFilter.addAction(BroadcastActions.ACTION_LIBRARY_REFRESH);
        intentFilter.addAction(BroadcastActions.ACTION_SETTING_REFRESH);
        intentFilter.addAction(BroadcastActions.ACTION_CONTACT_REFRESH);
        intentFilter.addAction(BroadcastActions.ACTION_CHAT_STATE_CHANGED);
        broadcastReceiver = new AppBroadcastReceiver() {
            @Override
            public void onNetworkChange(Intent intent) {
                // Re-broadcasts an app-level network action only when the network is connected.
                // Disconnects send nothing.
                boolean isConnected = DateUtil.isNetworkConnected();
                if (isConnected) {
                    Intent sendIntent = new Intent("com.velvovik.cloud.action_net");
                    sendBroadcast(sendIntent);
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                // Dispatches on the action. Main-view init rebuilds the interface. The other
                // actions refresh the fragment of their page, or the badge or title, and skip the
                // refresh when that fragment is not found.
                if (intent.getAction().equals(BroadcastActions.ACTION_MAIN_VIEW_INIT)) {
                    initialize();
                } else if (intent.getAction().equals(BroadcastActions.ACTION_DIALOG_LIST_CHANGED)) {
                    // 聊天消息列表界面变化后执行的操作
                    Fragment fragment = getFragmentAt(0);
                    if (fragment != null) {
                        ((DialogFragment) fragment).updateList();
                    }
                    refreshIndicator();

                } else if (intent.getAction().equals(BroadcastActions.ACTION_LIBRARY_REFRESH)) {
                    Fragment fragment = getFragmentAt(1);
                    if (fragment != null) {
                        // The extra picks the refresh type: true refreshes only if the library
                        // page is resumed, and false reloads from the server.
                        boolean refreshLocalPage = intent.getBooleanExtra("extra_local_page_refresh", false);
                        if (refreshLocalPage) {
                            ((LibraryFragment) fragment).refreshIfResumed();
                        } else {
                            ((LibraryFragment) fragment).refreshFromServer();
                        }
                    }

                } else if (intent.getAction().equals(BroadcastActions.ACTION_SETTING_REFRESH)) {
                    int currentPage = getCurrentPageIndex();
                    Fragment fragment = getFragmentAt(3);
                    if (fragment != null) {
                        // A visible settings page reloads all its data. Otherwise only its
                        // enterprise list is refreshed.
                        if (currentPage == 3) {
                            ((SettingFragment) fragment).reloadData();
                        } else {
                            ((SettingFragment) fragment).refreshEntList();
                        }
                    }
                } else if (intent.getAction().equals(BroadcastActions.ACTION_CONTACT_REFRESH)) {//刷新联系人
                    Fragment fragment = getFragmentAt(2);
                    if (fragment != null) {
                        ((ContactFragment) fragment).showLoadError();
                    }
                } else if (intent.getAction().equals(BroadcastActions.ACTION_CHAT_STATE_CHANGED)) {
                    //更新基础显示表头的状态
                    if (viewPager != null) {
                        // Only the message page's title depends on the chat connection state, so
                        // other pages are left alone.
                        if (viewPager.getCurrentItem() == 0) {
                            updateTitle(0);
                        }
                    }
                }
            }
        };
        registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unregisterNetworkReceiver() {
        // The null check and reset make a second call do nothing.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

}
