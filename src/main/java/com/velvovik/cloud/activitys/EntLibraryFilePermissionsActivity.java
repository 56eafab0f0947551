/*
 * Lets the user pick share permissions (preview, download, upload), an optional link expiry and a
 * postscript for one library file or folder, then sends it as a chat share message to the members
 * passed in the intent. onCreate reads the intent and the cached mount, loadPermissions derives
 * the allowed switches, and setupFileView wires the views; for folders it also fetches link
 * settings before enabling the send menu item. The expiry is kept as the string expiredDateline,
 * changed by the days dialog and the date-time picker and read when sending. onResponse receives
 * the send result and routes to another screen depending on sendFileType.
 */
package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.chat.SocketChatManager;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMember;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.DialogMessageList;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FilePermission;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.database.DownloadContract;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.dialog.AlertDialogBuilder;
import com.velvovik.library.image.ImageFetcher;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.ToastUtils;

import io.github.rockerhieu.emojicon.EmojiconEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity itself is the callback for picker changes, row clicks and the send request's
 * response, so those paths all write into the same fields below.
 */
public class EntLibraryFilePermissionsActivity extends BaseActivity implements View.OnClickListener, DatePicker
        .OnDateChangedListener, TimePicker.OnTimeChangedListener, HttpEngine.ResponseCallback {

    @BindView(R.id.btn_preview_permission)
    SwitchCompat mPreviewSwitchButton;
    @BindView(R.id.btn_download_permission)
    SwitchCompat mDownloadSwitchButton;
    @BindView(R.id.btn_upload_permission)
    SwitchCompat mUploadSwitchButton;
    @BindView(R.id.yk_file_permissions_expired_days_rl)
    View mRl_expiredDays;
    @BindView(R.id.yk_file_permissions_expired_days_hint_tv)
    TextView mTv_expiredDaysHint;
    @BindView(R.id.yk_file_permissions_expired_date_rl)
    View mRl_expiredDate;
    @BindView(R.id.yk_file_permissions_expired_date_hint_tv)
    TextView mTv_expiredDateHint;
    @BindView(R.id.yk_file_permissions_expired_setting_ll)
    View mLl_expiredSetting;
    @BindView(R.id.file_item_pic)
    ImageView mFilePic_iv;
    @BindView(R.id.file_item_name)
    TextView mFileName_tv;
    @BindView(R.id.file_item_size)
    TextView mFileSize_tv;
    @BindView(R.id.yk_send_file_postscript_ll)
    View mFilePostscrip_ll;
    @BindView(R.id.yk_send_file_postscript_number_tv)
    TextView mPostscriptNumber_tv;
    @BindView(R.id.yk_send_file_postscript_et)
    EmojiconEditText mPostscript_et;
    @BindView(R.id.upload_permission_ll)
    View mUpload_ll;

    /**
     * Parcelable from the "filedata" extra; every later step reads its mount id, dir flag and
     * name, so the activity cannot start without it.
     */
    private FileData3 fileData;
    /**
     * Read from the "send_file_type" extra (default 0); it hides the postscript for 5 and picks
     * the screen opened after a successful send.
     */
    private int sendFileType;
    private ImageFetcher thumbnailLoader;
    private int fileId;
    private MountInfo2 fileInfo;
    /**
     * The three flags hold what the mount allows, not what the user chose; the user's choice is
     * read from the switches at send time.
     */
    private boolean previewPermission = false;
    private boolean downloadPermission = false;
    private boolean uploadPermission = false;

    /**
     * Expiry sent with the share; starts empty for files and is set to the end of seven days for
     * folders, then changed by the dialogs.
     */
    private String expiredDateline = "";
    private Calendar calendar;
    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * Picker text pieces, joined as datePart + timePart and parsed with dateFormat; they keep
     * their last values between picker openings.
     */
    private String datePart;
    private String timePart;
    private String dateTimeText;
    /**
     * Created only for folders, which is the only case where the expiry rows and the link setting
     * code that use it are reachable.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Drives the send menu item's enabled state; it stays false for folders until the link
     * settings response has been applied.
     */
    private boolean sendEnabled = false;
    /**
     * True once the mount reports a positive link day limit; it switches the days dialog to the
     * two custom entries and bounds the picker.
     */
    private boolean hasCustomDays = false;
    /**
     * Kept so onDestroy can cancel the link setting fetch.
     */
    private AsyncTask loadTask;
    private int customDays = 0;
    private AsyncTask sendTask;

    /**
     * Builds the screen in order: theme, layout and bindings, then intent data and the thumbnail
     * loader, then permissions, and last the views that read those permissions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the theme is in place before any view is created.
        initTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_select_permissions);
        ButterKnife.bind(this);
        setTitle(R.string.permissions_setting);

        fileData = getIntent().getParcelableExtra("filedata");
        sendFileType = getIntent().getIntExtra("send_file_type", 0);
        // The cached mount record supplies the permissions that loadPermissions reads; fileId
        // reuses the same mount id for the link setting fetch and lookup.
        fileInfo = MountDataBaseManager.getInstance().getMount(fileData.getMountId());
        fileId = fileData.getMountId();
        int imageSize = getResources().getDimensionPixelSize(R.dimen.list_item_image_size);
        thumbnailLoader = new ImageFetcher(this, imageSize);
        // Thumbnails are cached on disk under a ".thumbnail/" directory and sized to a list item
        // image.
        thumbnailLoader.initDiskCache(EntLibraryFilePermissionsActivity.this, ".thumbnail/");
        thumbnailLoader.setLoadingImages(R.drawable.ic_ai, R.drawable.ic_psd, R.drawable.ic_image);

        loadPermissions();
        setupFileView();
    }

    /**
     * Upload maps to the mount's write right and download to its read right; with no mount
     * property both stay false. Preview is always granted.
     */
    private void loadPermissions() {
        FilePermission permission = fileInfo.getMountProperty();
        if (permission != null) {
            uploadPermission = permission.canWrite();
            downloadPermission = permission.canRead();
        }

        previewPermission = true;
    }

    /**
     * Shows the icon, name and size, and sets the switches and their linked rules. For folders it
     * sets up the expiry controls and starts the link setting fetch; for files it enables sending
     * at once.
     */
    private void setupFileView() {
        // A dir value of 1 marks a folder; only folders get expiry settings.
        if (fileData.getDir() == 1) {
            FilePermission permission = fileData.getFilePermission();
            // A folder whose permission has collection type "private" gets the collection icon;
            // any other or missing permission gets the plain folder icon.
            if (permission != null && permission.getCollectionType().equals("private")) {
                mFilePic_iv.setImageResource(R.drawable.yk_ic_collection_folder);
            } else {
                mFilePic_iv.setImageResource(R.drawable.yk_ic_send_folder);
            }
            dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            calendar = Calendar.getInstance();
            // The month is zero-based in Calendar, hence the +1; fields are not zero-padded, so
            // 9:05 becomes "9:5", which the lenient "yyyy/MM/dd HH:mm" parse still accepts.
            datePart = calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) +
                    "/" + calendar.get(Calendar.DAY_OF_MONTH) + " ";
            timePart = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
            dateTimeText = datePart + timePart;

            // The default deadline is the end of seven days, matching the days dialog's seven-day
            // entry.
            expiredDateline = CloudHelper.getDayEndTime(7, dateFormat, false);

            mLl_expiredSetting.setVisibility(View.VISIBLE);
            mRl_expiredDays.setOnClickListener(this);
            mRl_expiredDate.setOnClickListener(this);
        } else {
            mLl_expiredSetting.setVisibility(View.GONE);
            mFilePic_iv.setImageResource(fileData.getIconResId(this));
            // Design files get a tag by extension (2 for ai, 1 for psd, 0 for other design types)
            // and a remote thumbnail; other files keep the icon from getIconResId.
            if (FileTypeUtils.isDesignFile(fileData.getFileName())) {
                if (FileTypeUtils.getExtension(fileData.getFileName()).equals("ai")) {
                    mFilePic_iv.setTag(2);
                } else if (FileTypeUtils.getExtension(fileData.getFileName()).equals("psd")) {
                    mFilePic_iv.setTag(1);
                } else {
                    mFilePic_iv.setTag(0);
                }
                String pathUrl = fileData.getThumbnailUrl();
                // No thumbnail is fetched while the file is uploading or waiting in the upload
                // queue.
                if (fileData.getTransferState() != DownloadContract.TransferState.UPLOADING
                        .ordinal() && fileData.getTransferState() != DownloadContract.TransferState
                        .ADDED_UPLOAD_QUEUE.ordinal()) {
                    thumbnailLoader.loadImage(pathUrl, mFilePic_iv, false);
                }
            }
        }

        mFileName_tv.setText(fileData.getFileName());
        // Folders show no size.
        mFileSize_tv.setText(fileData.getDir() == 1 ? "" : DateUtil.formatSize(this, fileData.getFileSize()));

        mFilePostscrip_ll.setVisibility(sendFileType == 5 ? View.GONE : View
                .VISIBLE);
        mPreviewSwitchButton.setChecked(previewPermission);
        mDownloadSwitchButton.setChecked(downloadPermission);
        // Download starts checked only if the mount allows reading, and is disabled otherwise so
        // it cannot be turned on.
        mDownloadSwitchButton.setEnabled(downloadPermission);
        // Download needs preview, so when download is on the preview switch is locked on.
        if (downloadPermission) mPreviewSwitchButton.setEnabled(false);

        // Turning preview off is undone by ensureAnyPermission when no other switch is on.
        mPreviewSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b)
                    ensureAnyPermission(compoundButton);
            }
        });
        // Checking download forces preview on and locks it; unchecking download only unlocks
        // preview and does not clear it.
        mDownloadSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b)
                    mPreviewSwitchButton.setEnabled(true);
                else {
                    mPreviewSwitchButton.setEnabled(false);
                    mPreviewSwitchButton.setChecked(true);
                }
            }
        });
        // Upload always starts off, and is enabled only when the mount allows writing.
        mUploadSwitchButton.setChecked(false);
        mUploadSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b)
                    ensureAnyPermission(compoundButton);
            }
        });
        mUploadSwitchButton.setEnabled(uploadPermission);

        // The counter starts from the current postscript length and is refreshed on every text
        // change below.
        mPostscriptNumber_tv.setText(String.format(getString(R.string
                .yk_send_file_postscript_number_text), mPostscript_et
                .getText().toString().length()));
        mPostscript_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mPostscriptNumber_tv.setText(String.format(getString(R.string
                        .yk_send_file_postscript_number_text), s.length()));
            }
        });

        // Folders wait for the link setting response before enabling send; files enable it now and
        // rebuild the menu.
        if (fileData.getDir() == 1) {
            loadLinkSetting();
        } else {
            sendEnabled = true;
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Keeps at least one switch checked. Example: with preview on and download and upload off,
     * unchecking preview makes hasAtLeast false, so preview is checked again and a warning toast
     * shows. Re-checking fires the listener with true, which does nothing.
     */
    private void ensureAnyPermission(CompoundButton switchButton) {
        boolean hasAtLeast = true;
        switch (switchButton.getId()) {
            case R.id.btn_preview_permission:
                if (!mDownloadSwitchButton.isChecked() && !mUploadSwitchButton.isChecked())
                    hasAtLeast = false;
                break;
            case R.id.download_permission_rl:
                if (!mPreviewSwitchButton.isChecked() && !mUploadSwitchButton.isChecked())
                    hasAtLeast = false;
                break;
            case R.id.btn_upload_permission:
                if (!mPreviewSwitchButton.isChecked() && !mDownloadSwitchButton.isChecked())
                    hasAtLeast = false;
                break;
        }

        if (!hasAtLeast) {
            switchButton.setChecked(true);
            ToastUtils.showToast(R.string.link_permission_warning_toast);
        }
    }

    /**
     * Shows a loading state and fetches the library info for the mount. The response is saved only
     * when taskId is 164, the result is non-null and its code is 200. applyLinkSetting runs in
     * every case, so a failed fetch falls back to the cached mount.
     */
    private void loadLinkSetting() {
        showLoading(true);
        loadTask = CloudApi.getInstance().fetchLibraryInfoAsync(fileId, 0, new HttpEngine.ResponseCallback() {
            @Override
            public void onResponse(int taskId, Object result, int errCode) {
                showLoading(false);
                if (taskId == 164 && result != null) {
                    MountInfo2 mountInfo2 = ((MountInfo2) result);
                    if (mountInfo2.getCode() == 200)
                        MountDataBaseManager.getInstance().saveMount(mountInfo2);
                }

                applyLinkSetting();
            }
        });
    }

    /**
     * Reads the stored mount again by fileId. A positive link day limit, say 3, sets customDays to
     * 3, moves the default deadline to the end of three days, shows the custom days text and sets
     * hasCustomDays; otherwise the default hint stays. Sending is then enabled.
     */
    public void applyLinkSetting() {
        MountInfo2 mountInfo2 = MountDataBaseManager.getInstance().getMount(fileId);
        FilePermission permission = mountInfo2.getMountProperty();
        if (permission.getLinkMaxDay() > 0) {
            customDays = permission.getLinkMaxDay();
            expiredDateline = CloudHelper.getDayEndTime(customDays, dateFormat, false);
            mTv_expiredDaysHint.setText(String.format(getString(R.string.yk_link_setting_custom_days), customDays));
            hasCustomDays = true;
        } else {
            mTv_expiredDaysHint.setText(R.string.link_time_setting_hint);
        }

        sendEnabled = true;
        supportInvalidateOptionsMenu();
    }

    /**
     * Runs again after each supportInvalidateOptionsMenu, so the send item follows sendEnabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send_btn, menu);
        menu.findItem(R.id.send_btn).setEnabled(sendEnabled);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Serializes the file as a JSON array holding one object of its mount id, hashes, name, size,
     * dir flag, path and dateline; a null file gives an empty array "[]".
     */
    private String buildFileDataJson(FileData3 sendData) {
        ArrayList<Object> arrayList = new ArrayList<>();
        if (sendData != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("mount_id", sendData.getMountId());
            map.put("hash", sendData.getHash());
            map.put("filename", sendData.getFileName());
            map.put("filehash", sendData.getFileHash());
            map.put("hid", sendData.getHid());
            map.put("filesize", sendData.getFileSize());
            map.put("dir", sendData.getDir());
            map.put("fullpath", sendData.getFullPath());
            map.put("dateline", sendData.getDateline());
            arrayList.add(map);
        }
        Gson serializer = new Gson();
        return serializer.toJson(arrayList);
    }


    /**
     * Turns the chosen rights into a JSON array of names in fixed order; for example preview and
     * read give ["file_preview","file_read"], and null gives "[]".
     */
    private String buildPermissionJson(FilePermission permission) {
        ArrayList<Object> arrayList = new ArrayList<>();
        if (permission != null) {
            if (permission.canPreview())
                arrayList.add("file_preview");
            if (permission.canRead())
                arrayList.add("file_read");
            if (permission.canWrite())
                arrayList.add("file_write");
        }

        Gson serializer = new Gson();
        return serializer.toJson(arrayList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On send, the rights come from the current switch states, not from the mount flags.
        switch (item.getItemId()) {
            case R.id.send_btn:
                FilePermission permission = new FilePermission();
                permission.setCanPreview(mPreviewSwitchButton.isChecked());
                permission.setCanRead(mDownloadSwitchButton.isChecked());
                permission.setCanWrite(mUploadSwitchButton.isChecked());
                String postscript = mPostscript_et.getText().toString().trim();
                ArrayList<Integer> memberIds = getIntent().getIntegerArrayListExtra("member_ids");

                // Nothing is sent without at least one member id. The enterprise id is looked up
                // from the file's mount, and the result comes back to this activity's onResponse.
                if (memberIds != null && memberIds.size() > 0) {
                    int entId = MountDataBaseManager.getInstance().getEntIdByMountId(fileData.getMountId());
                    ToastUtils.showLoadingDialog(this, getString(R.string.tip_is_loading), sendTask);
                    sendTask = SocketChatManager.getInstance().sendShareMessage(entId,
                            memberIds, buildFileDataJson(fileData), buildPermissionJson
                            (permission), postscript, expiredDateline, this);
                }
            // The send case falls into default, so super.onOptionsItemSelected runs for it too.
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens a list of expiry choices. Each pick first hides the date row, so only a picker
            // choice shows it, and sets the days hint to the picked label.
            case R.id.yk_file_permissions_expired_days_rl:
                final String[] days;
                if (hasCustomDays) {
                    days = new String[]{String.format(getString(R.string
                            .yk_link_setting_custom_days), customDays), getString(R.string
                            .yk_link_setting_custom_expiration_dateline)};
                } else {
                    // The item order in this array must match the index cases below.
                    days = getResources().getStringArray(R.array.link_failure_time_items);
                }
                AlertDialogBuilder.create(EntLibraryFilePermissionsActivity
                        .this).setItems((CharSequence[]) days).setTitle(R.string.link_time_dialog_title)
                        .setOnItemClickListener(new AlertDialogBuilder.OnItemClickListener() {
                            @Override
                            public void onItemClick(int which) {
                                mRl_expiredDate.setVisibility(View.GONE);
                                mTv_expiredDaysHint.setText(days[which]);
                                if (hasCustomDays) {
                                    // Custom mode has two entries: 0 uses the end of customDays
                                    // days; 1 shows the date row with that same default and opens
                                    // the picker.
                                    switch (which) {
                                        case 0:
                                            expiredDateline = CloudHelper.getDayEndTime(customDays, dateFormat, false);
                                            break;
                                        case 1:
                                            mRl_expiredDate.setVisibility(View.VISIBLE);
                                            mTv_expiredDateHint.setText(CloudHelper.formatTime(CloudHelper.getDayEndTime
                                                    (customDays, dateFormat, false), dateFormat, false));
                                            expiredDateline = CloudHelper.getDayEndTime(customDays, dateFormat, false);
                                            showDateTimePicker();
                                            break;
                                    }
                                } else {
                                    // Index 0 stores "-1"; indices 1, 2 and 3 store the end of 2,
                                    // 7 and 30 days; index 4 shows the date row, defaults to seven
                                    // days and opens the picker.
                                    switch (which) {
                                        case 0:
                                            expiredDateline = "-1";
                                            break;
                                        case 1:
                                            expiredDateline = CloudHelper.getDayEndTime(2, dateFormat, false);
                                            break;
                                        case 2:
                                            expiredDateline = CloudHelper.getDayEndTime(7, dateFormat, false);
                                            break;
                                        case 3:
                                            expiredDateline = CloudHelper.getDayEndTime(30, dateFormat, false);
                                            break;
                                        case 4:
                                            mRl_expiredDate.setVisibility(View.VISIBLE);
                                            mTv_expiredDateHint.setText(CloudHelper.formatTime(CloudHelper.getDayEndTime
                                                    (7, dateFormat, false), dateFormat, false));
                                            expiredDateline = CloudHelper.getDayEndTime(7, dateFormat, false);
                                            showDateTimePicker();
                                            break;
                                    }
                                }
                            }
                        }).build().show();
                break;
            // Tapping the date row reopens the picker without changing the days choice.
            case R.id.yk_file_permissions_expired_date_rl:
                showDateTimePicker();
                break;
        }
    }

    /**
     * Updates only datePart; the deadline is rebuilt when the picker dialog is confirmed.
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
        datePart = year + "/" + (month + 1) + "/" + dayOfMonth + " ";
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        timePart = hourOfDay + ":" + minute;
    }

    /**
     * Inflates the date and time pickers, starts them at the current time with this activity as
     * their listener, and on confirm checks the chosen time before storing it in expiredDateline.
     */
    public void showDateTimePicker() {
        LinearLayout tempLayout = (LinearLayout) getLayoutInflater().inflate(R.layout
                .dialog_datetime, null);
        datePicker = (DatePicker) tempLayout.findViewById(R.id.datepicker);
        timePicker = (TimePicker) tempLayout.findViewById(R.id.timepicker);
        initDateTimePicker(datePicker, timePicker);
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(this);

        AlertDialogBuilder.create(EntLibraryFilePermissionsActivity.this)
                .setTitle((CharSequence) getString(R.string.link_calendar_dialog_title)).setView(tempLayout)
                .setOnPositiveClickListener(new AlertDialogBuilder.OnDialogClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog) {
                        // The parse with true gives a number compared directly with
                        // System.currentTimeMillis(); the parse with false is what gets stored.
                        dateTimeText = datePart + timePart;
                        long selectTime = Long.valueOf(CloudHelper.parseTime(dateTimeText, dateFormat, true));
                        // With a day limit, the time must be between now and the end of customDays
                        // days; a time in the past or past that limit falls back to the limit's
                        // end, with a different toast for each.
                        if (hasCustomDays) {
                            if (selectTime < System.currentTimeMillis()) {
                                expiredDateline = CloudHelper.getDayEndTime(customDays, dateFormat, false);
                                ToastUtils.showToast(R.string.link_calendar_dialog_warning_toast);
                            } else if (selectTime > Long.valueOf(CloudHelper.getDayEndTime
                                    (customDays, dateFormat, true))) {
                                expiredDateline = CloudHelper.getDayEndTime(customDays, dateFormat, false);
                                ToastUtils.showTextToast(String.format(getString(R.string.link_calendar_dialog_warning_toast_two), customDays));
                            } else {
                                expiredDateline = CloudHelper.parseTime(dateTimeText, dateFormat, false);
                            }
                        } else {
                            // Without a limit, any future time is accepted; a past time falls back
                            // to the end of seven days.
                            if (selectTime > System.currentTimeMillis()) {
                                expiredDateline = CloudHelper.parseTime(dateTimeText, dateFormat, false);
                            } else {
                                expiredDateline = CloudHelper.getDayEndTime(7, dateFormat, false);
                                ToastUtils.showToast(R.string.link_calendar_dialog_warning_toast);
                            }
                        }
                        // The hint shows the stored deadline, so after a fallback it shows the
                        // fallback, not the picked time.
                        mTv_expiredDateHint.setText(CloudHelper.formatTime(expiredDateline, dateFormat, false));
                    }
                }).setPositiveText(getString(R.string.link_calendar_dialog_settings)).setOnNegativeClickListener(null).build().show();
    }

    /**
     * Uses a fresh Calendar, so each opening starts at the current time; passing this to init
     * routes date changes to onDateChanged.
     */
    public void initDateTimePicker(DatePicker datePicker, TimePicker timePicker) {
        Calendar calendar = Calendar.getInstance();
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    /**
     * Closes the loading dialog first. A tip of 1 shows the no-network toast. Otherwise only
     * taskId 199 is handled, and a code of 200 chooses the next screen from sendFileType.
     */
    @Override
    public void onResponse(int taskId, Object result, int tip) {
        ToastUtils.dismissLoadingDialog(this);
        if (tip == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
        } else {
            if (taskId == 199) {
                if (result != null) {
                    DialogMessageList list = (DialogMessageList) result;
                    if (list.getCode() == 200) {
                        // Types 1, 0 and 3 open their screen with CLEAR_TOP and still reach the
                        // success toast; type 5 opens the chat screen and returns before the
                        // toast.
                        if (sendFileType == 1) {
                            Intent collection_intent = new Intent(this, FileCollectActivity.class);
                            collection_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(collection_intent);
                        } else if (sendFileType == 0) {
                            Intent file_list_intent = new Intent(this, FileListActivity.class);
                            file_list_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(file_list_intent);
                        } else if (sendFileType == 3) {
                            Intent file_preview_intent = new Intent(this, PreviewActivity.class);
                            file_preview_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(file_preview_intent);
                        } else if (sendFileType == 5) {
                            Intent dialog_message_intent = new Intent(this, DialogMessageActivity.class);
                            dialog_message_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(dialog_message_intent);
                            return;
                        } else if (sendFileType == 4) {
                            if (list.getMessages().size() > 0) {
                                String toName = getIntent().getStringExtra("member_name");
                                ArrayList<Integer> memberIds = getIntent().getIntegerArrayListExtra("member_ids");
                                DialogMessageData data = list.getMessages().get(0);
                                // The enterprise id is the third "&" part of the text after the
                                // first colon; for example "x:a&b&12" gives tempIds "a&b&12" and
                                // entId 12.
                                String tempIds = data.getDialogId().split(":")[1];
                                int entId = Integer.parseInt(tempIds.split("&")[2]);
                                DialogData dialogData = new DialogData();
                                dialogData.setDialogId(data.getDialogId());
                                dialogData.setType("private");
                                dialogData.setDialogName(toName);
                                dialogData.setCreator(tempIds);
                                dialogData.setEntId(entId);

                                Intent intent = new Intent(this, DialogMessageActivity.class);
                                intent.putExtra("dialog_data", dialogData);
                                // The member list holds the recipient, named by the "member_name"
                                // extra with the first member id, then the sender, named from the
                                // message metadata with the current member id.
                                ArrayList<DialogMember> members = new ArrayList<DialogMember>();
                                DialogMember member = new DialogMember();
                                member.setName(toName);
                                member.setMemberId(memberIds.get(0));
                                members.add(member);
                                String myName = data.getMetadata().getSenderName();
                                member = new DialogMember();
                                member.setName(myName);
                                member.setMemberId(CloudApi.getInstance().getMemberId());
                                members.add(member);
                                intent.putExtra("member_datas", members);
                                // The chat screen is told to create the dialog if it does not
                                // exist yet.
                                intent.putExtra("will_create_if_not_exist", true);

                                startActivity(intent);
                                return;
                            }
                        }
                        ToastUtils.showToast(R.string.successfully_sent);
                    } else {
                        // A non-200 code shows the server's error message; a null result shows the
                        // connection failure toast.
                        ToastUtils.showTextToast(list.getErrorMsg());
                    }
                } else {
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                }
            }
        }
    }

    /**
     * Cancels the link setting fetch with interruption.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null)
            loadTask.cancel(true);
    }
}
