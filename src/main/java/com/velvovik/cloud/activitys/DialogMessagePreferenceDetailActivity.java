/*
 * Shows one chat message in detail (sender avatar, name, time and dialog name, then either its
 * first file attachment or its text) and offers collect, uncollect, forward and more actions on
 * it. onCreate reads the message parcel from the intent, takes its file permission and its dialog,
 * then refreshDetail fills the views and sets the isDirectory and hasFile flags. Those flags later
 * decide which buttons show and how onClick behaves. Collect requests go through CollectManager
 * with this activity as the HttpCallback. onReceiveHttpResponse swaps the two collect buttons and
 * sets collectChanged, which finish turns into RESULT_OK.
 */
package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cocosw.bottomsheet.BottomSheet;
import com.velvovik.cloud.PathUtils;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.FileAttachment;
import com.velvovik.cloud.data.FilePermission;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.data.DialogMember;
import com.velvovik.cloud.manager.CollectManager;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.net.DataClient;
import com.velvovik.cloud.net.DialogDataManager;
import com.velvovik.cloud.manager.FileOpener;
import com.velvovik.cloud.helper.FileAccessChecker;
import com.velvovik.cloud.util.FileIconUtils;
import com.velvovik.cloud.helper.NetTipHelper;
import com.velvovik.cloud.util.UserSession;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.callback.HttpCallback;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.velvovik.library.util.UtilFile;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialogMessagePreferenceDetailActivity extends BaseActionBarActivity implements
        View.OnClickListener, HttpCallback {

    @BindView(R.id.message_preference_member_avatar_iv)
    ImageView mIv_memberAvatar;
    @BindView(R.id.message_preference_member_name_tv)
    TextView mTv_memberName;
    @BindView(R.id.message_preference_dateline_tv)
    TextView mTv_dateline;
    @BindView(R.id.message_preference_desc_tv)
    TextView mTv_desc;

    //小文件容器
    @BindView(R.id.message_preference_file_view_rl)
    View mRl_fileView;
    @BindView(R.id.message_preference_file_img_iv)
    ImageView mIv_fileImg;
    @BindView(R.id.message_preference_file_name_tv)
    TextView mTv_fileName;
    @BindView(R.id.message_preference_file_size_tv)
    TextView mTv_fileSize;

    @BindView(R.id.message_preference_content_tv)
    EmojiconTextView mTv_content;

    @BindView(R.id.message_preference_act_collect_del_rl)
    View mRl_collectDelBtn;
    @BindView(R.id.message_preference_act_collect_add_rl)
    View mRl_collectAddBtn;
    @BindView(R.id.message_preference_act_send_rl)
    View mRl_sendBtn;
    @BindView(R.id.message_preference_act_more_rl)
    View mRl_moreBtn;

    private DialogMessageData message;
    /**
     * Set only when the first attachment is a folder and never reset. It hides the send button,
     * makes taps on the file row do nothing and drops the download entry from the more sheet.
     */
    private boolean isDirectory;
    /**
     * True once the message has at least one attachment; shows the more button.
     */
    private boolean hasFile;
    /**
     * Set only by a successful collect add or delete, and read in finish.
     */
    private boolean collectChanged;
    /**
     * Built from the first attachment only; stays null for text messages.
     */
    private FileData3 selectedFile;
    private DialogData dialog;
    /**
     * Taken from the message; a null value counts as full access in every permission check in
     * onClick.
     */
    private FilePermission memberPermission;

    /**
     * Handles returned by CollectManager for the delete and add requests; each is overwritten on
     * every tap.
     */
    private AsyncTask collectDelTask;
    private AsyncTask collectAddTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.yk_activity_message_preference_detail);
        setTitle(R.string.title_detail);

        ButterKnife.bind(this);

        // The extra is required: without it message is null and the next line throws a
        // NullPointerException.
        message = getIntent().getParcelableExtra("dialog_message_data");

        memberPermission = message.getFileState();
        // Kept for its getEntId, which every permission check in onClick reads, so the message's
        // dialog must be known to DialogDataManager.
        dialog = DialogDataManager.getInstance().getDialogById(message.getDialogId());

        refreshDetail();
    }

    private void refreshDetail() {
        // The sender must be found in the dialog, since its name and avatar are used without a
        // null check.
        DialogMember member = DialogDataManager.getInstance().getMember(message.getDialogId(), message.getSenderId());

        mTv_memberName.setText(member.getName());
        mTv_dateline.setText(Util.formatTime(message.getDateline(), this));
        AvatarLoader.getInstance().loadAvatar(this, member, mIv_memberAvatar);

        // An empty dialog id clears the description; otherwise the dialog's name is shown, which
        // again requires the dialog to be known.
        if ((!message.getDialogId().isEmpty())) {
            DialogData dialogInfo = DialogDataManager.getInstance().getDialogById(message.getDialogId());
            mTv_desc.setText(dialogInfo.getName());
        } else {
            mTv_desc.setText("");
        }

        // Only the first attachment is displayed, and the text view is hidden in favour of the
        // file row.
        if (message.getAttachments() != null && message.getAttachments().size() > 0) {

            mRl_fileView.setVisibility(View.VISIBLE);
            mTv_content.setVisibility(View.GONE);

            hasFile = true;

            FileAttachment attachment = message.getAttachments().get(0);

            selectedFile = FileData3.create(attachment);

            String fileName = attachment.getFilename();
            // getDir() == 1 marks a folder: it gets the folder icon and an empty size.
            if (attachment.getDir() == 1) {
                mIv_fileImg.setImageResource(R.drawable.yk_ic_dir);
                mTv_fileSize.setText("");

                isDirectory = true;
            } else {
                // Image files get a loaded thumbnail; other files get an icon chosen from the file
                // name.
                if (UtilFile.isImageFile(fileName)) {
                    AvatarLoader.getInstance().loadThumbnail(this, attachment, mIv_fileImg);
                } else {
                    mIv_fileImg.setImageResource(FileIconUtils.getIconResId(this, fileName));
                }

                mTv_fileSize.setText(Util.formatFileSize(this, attachment.getFilesize()));
            }
            mTv_fileName.setText(fileName);
        } else {
            mRl_fileView.setVisibility(View.GONE);
            mTv_content.setVisibility(View.VISIBLE);

            // Lets long text scroll inside the view.
            mTv_content.setMovementMethod(ScrollingMovementMethod.getInstance());

            // Matches mention markup of the form [@ id=N]text[/@]. The loop keeps only the last
            // match, so "[@ id=5]Ann[/@] [@ id=7]Bob[/@]" gives memberId 7 and the text "Bob", and
            // any text outside the markup is not shown. A non-numeric id makes parseInt throw
            // NumberFormatException.
            Pattern pattern = Pattern.compile("\\[@ id=(.*?)\\](.*?)\\[/@\\]");
            Matcher matcher = pattern.matcher(message.getContent());
            String matchedContent = "";
            int memberId = 0;
            while (matcher.find()) {
                matchedContent = matcher.group(2);
                memberId = Integer.parseInt(matcher.group(1));
            }

            // memberId stays 0 when no mention markup was found.
            if (memberId != 0) {
                // When the mention names the current user, the sender's letter (as a
                // case-insensitive regular expression) and the sender's name are both replaced by
                // "我 ", and "@我" is highlighted in the result.
                if (memberId == UserSession.getInstance().getMemberId()) {
                    DialogMember currentMember = DialogDataManager.getInstance().getMember(message.getDialogId(), message.getSenderId());
                    String newContent = matchedContent.replaceAll("(?i)" + currentMember.getMemberLetter(), "我 ").replace(currentMember.getName(), "我 ");

                    SpannableStringBuilder spannable = Util.highlightText(this, newContent, "@我", R.color.color_2, R.color.standard_text_blue_color);
                    mTv_content.setText(spannable);
                } else {
                    mTv_content.setText(matchedContent);
                }
            } else {
                String url = "";

                // Without a mention, the last [url=X]text[/url] match supplies X, which is shown
                // instead of the whole content; with no match the raw content is shown.
                pattern = Pattern.compile("\\[url=(.*?)\\](.*?)\\[/url\\]");
                matcher = pattern.matcher(message.getContent());
                while (matcher.find())
                    url = matcher.group(1);

                if (!TextUtils.isEmpty(url)) {
                    mTv_content.setText(url);
                } else {
                    mTv_content.setText(message.getContent());
                }
            }
        }

        // The two collect buttons are mutually exclusive, and both are driven by whether the
        // current user is in the message's collect list.
        mRl_collectDelBtn.setVisibility(isCollected(message) ? View.VISIBLE : View.GONE);
        mRl_collectAddBtn.setVisibility(isCollected(message) ? View.GONE : View.VISIBLE);
        // Folders cannot be sent, and the more sheet only applies to file messages.
        mRl_sendBtn.setVisibility(isDirectory ? View.GONE : View.VISIBLE);
        mRl_moreBtn.setVisibility(hasFile ? View.VISIBLE : View.GONE);

        // Every button sends its taps to onClick, which switches on the view id.
        mRl_fileView.setOnClickListener(this);
        mRl_collectDelBtn.setOnClickListener(this);
        mRl_collectAddBtn.setOnClickListener(this);
        mRl_sendBtn.setOnClickListener(this);
        mRl_moreBtn.setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent.getBooleanExtra("forward_message_successful", false)) {
            UtilDialog.showToast(R.string.successfully_sent);
        }
        super.onNewIntent(intent);
    }

    /**
     * Scans the collect list linearly for the current member id. The list must be non-null, and an
     * empty list gives false.
     */
    private boolean isCollected(DialogMessageData dialogMessage) {
        boolean rst = false;
        int myId = UserSession.getInstance().getMemberId();
        ArrayList<Integer> collectList = dialogMessage.getCollectMemberIds();
        int count = collectList.size();
        for (int i = 0; i < count; i++) {
            if (collectList.get(i) == myId) {
                rst = true;
                break;
            }
        }
        return rst;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.message_preference_file_view_rl: {
                if (!isDirectory) {
                    // auth is true when the dialog's entId is 0 or less, when there is no
                    // permission object, or when download is allowed. Otherwise preview rights
                    // decide: with entId 12, no download and preview allowed, the file still opens
                    // with auth false. With neither right, only the tip shows.
                    boolean auth = dialog.getEntId() <= 0 || memberPermission == null || memberPermission.canDownload();
                    boolean down = true;
                    if (!auth) {
                        down = memberPermission.canPreview();
                    }
                    if (!auth && !down) {
                        NetTipHelper.showNoPermissionTip(getString(R.string.view_this_file));
                        return;
                    }

                    FileOpener.getInstance().openFile(this, selectedFile, auth, 2, 0, false);
                }
                break;
            }
            case R.id.message_preference_act_collect_del_rl: {
                // The loading dialog stays up until onReceiveHttpResponse dismisses it; the delete
                // answer is handled there under request code 170.
                UtilDialog.showDialogLoading(this, getString(R.string.tip_is_loading), collectDelTask);
                collectDelTask = CollectManager.getInstance().deleteCollect(message.getMessageId(), this);
                break;
            }
            case R.id.message_preference_act_collect_add_rl: {
                // The add answer is handled in onReceiveHttpResponse under request code 169.
                UtilDialog.showDialogLoading(this, getString(R.string.tip_is_loading), collectAddTask);
                collectAddTask = CollectManager.getInstance().addCollect(message.getMessageId(), this);
                break;
            }
            case R.id.message_preference_act_send_rl: {
                // Forward sheet: item id 2 opens DialogSelectActivity in forward-to-dialog mode
                // and passes the message along under the same extra key this activity reads.
                BottomSheet cocoQrCodeBottomSheetDialog = new BottomSheet.Builder(this)
                        .title(R.string.forward)
                        .sheet(R.menu.menu_sheet_empty)
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case 2: {
                                        Intent intent = new Intent(DialogMessagePreferenceDetailActivity.this, DialogSelectActivity.class);
                                        intent.putExtra(DialogSelectActivity.INTENT_EXTRA_FORWARD_TYPE, DialogSelectActivity.TYPE_FORWARD_TO_DIALOG);
                                        intent.putExtra("dialog_message_data", message);
                                        startActivity(intent);
                                        break;
                                    }
                                }
                            }
                        }).build();

                // Items are added after build and before show; the listener switches on these item
                // ids.
                Menu qrCodeMenu = cocoQrCodeBottomSheetDialog.getMenu();
                qrCodeMenu.add(Menu.NONE, 2, Menu.NONE, R.string.message_preference_forward_to_dialog);
                qrCodeMenu.add(Menu.NONE, 3, Menu.NONE, R.string.message_preference_forward_to_colleague);

                cocoQrCodeBottomSheetDialog.show();
                break;
            }
            case R.id.message_preference_act_more_rl: {
                // More sheet: item 0 copies the file into a cloud folder, and item 1 (files only)
                // opens a local copy.
                BottomSheet cocoQrCodeBottomSheetDialog = new BottomSheet.Builder(this)
                        .title(R.string.more)
                        .sheet(R.menu.menu_sheet_empty)
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case 0: {
                                        // Saving needs the same download rule as opening, plus
                                        // network; either failure shows a tip and leaves the sheet
                                        // action.
                                        boolean auth = dialog.getEntId() <= 0 || memberPermission == null || memberPermission.canDownload();
                                        if (!auth) {
                                            NetTipHelper.showNoPermissionTip(getString(R.string.message_preference_sendto_file));
                                            return;
                                        }
                                        if (!Util.isNetworkAvailable()){
                                            NetTipHelper.showNetworkUnavailableTip();
                                            return;
                                        }

                                        if (selectedFile != null) {
                                            ArrayList<FileData3> fileDatas = new ArrayList<>();
                                            fileDatas.add(selectedFile);

                                            // The mount is looked up by the file's mount id, and
                                            // its name, id, properties and entId go to
                                            // FolderActivity in "copy" mode along with the file's
                                            // path.
                                            MountInfo2 libraryMount = DataClient.getInstance().getMountById(selectedFile.getMountId());

                                            Intent saveIntent = new Intent(DialogMessagePreferenceDetailActivity.this, FolderActivity.class);
                                            saveIntent.putExtra("folder_action", "copy");
                                            saveIntent.putExtra("name", libraryMount.getName());
                                            saveIntent.putExtra("originPath", selectedFile.getFullpath());
                                            saveIntent.putExtra("mount_id", libraryMount.getMountId());
                                            saveIntent.putExtra("mount_property_data", libraryMount.getPropertyData());
                                            saveIntent.putExtra("ent_id", libraryMount.getEntId());
                                            saveIntent.putExtra("filedatas", fileDatas);
                                            startActivity(saveIntent);
                                        }
                                        break;
                                    }
                                    case 1: {
                                        // Whenever auth starts out false, down is set to false on
                                        // both branches and auth stays false, so the check below
                                        // always stops. Only callers who pass the download rule
                                        // reach the open step; preview rights alone lead to the
                                        // no-permission tip.
                                        boolean auth = dialog.getEntId() <= 0 || memberPermission == null || memberPermission.canDownload();
                                        boolean down = true;
                                        if (!auth) {
                                            if (memberPermission.canPreview()) {
                                                down = false;
                                            } else {
                                                down = false;
                                                auth = false;
                                            }
                                        }
                                        if (!auth && !down) {
                                            NetTipHelper.showNoPermissionTip(getString(R.string.view_this_file));
                                            return;
                                        }

                                        // The cache path is keyed by file hash and uses the media
                                        // cache for media files and the general cache otherwise.
                                        String targetFilePath = UtilFile.isMediaFile(selectedFile.getFilename()) ? PathUtils.getMediaCachePath(selectedFile.getFilehash()) : PathUtils.getCachePath(selectedFile.getFilehash());
                                        // A false result from checkDownload ends the action before
                                        // the local file is opened.
                                        if (!FileAccessChecker.checkDownload(selectedFile.getFilehash(), selectedFile.getFilesize(), selectedFile.getFilename())) {
                                            return;
                                        }
                                        Util.openLocalFile(targetFilePath);
                                        break;
                                    }
                                }
                            }
                        }).build();

                Menu qrCodeMenu = cocoQrCodeBottomSheetDialog.getMenu();
                qrCodeMenu.add(Menu.NONE, 0, Menu.NONE, R.string.message_preference_sendto_file);
                if (!isDirectory) {
                    qrCodeMenu.add(Menu.NONE, 1, Menu.NONE, R.string.message_preference_download_file);
                }

                cocoQrCodeBottomSheetDialog.show();
                break;
            }
        }
    }

    @Override
    public void onReceiveHttpResponse(int requestCode, Object object, int state) {
        // The loading dialog is dismissed first, whatever the outcome.
        UtilDialog.dismissDialog(this);
        // State 1 shows the network-not-available toast and skips the result handling.
        if (state == 1) {
            UtilDialog.showToast(R.string.tip_net_is_not_available);
        } else if (requestCode == 170) {
            if (object != null) {
                BaseData cloudHttpResponse = (BaseData) object;
                if (cloudHttpResponse.getCode() == 200) {
                    collectChanged = true;
                    mRl_collectAddBtn.setVisibility(View.VISIBLE);
                    mRl_collectDelBtn.setVisibility(View.GONE);
                    UtilDialog.showToast(R.string.dialog_message_successfully_deleted);
                } else {
                    UtilDialog.showToastText(cloudHttpResponse.getErrorMsg());
                }
            } else {
                UtilDialog.showToast(R.string.tip_connect_server_failed);
            }
        } else if (requestCode == 169) {
            if (object != null) {
                BaseData cloudHttpResponse = (BaseData) object;
                if (cloudHttpResponse.getCode() == 200) {
                    collectChanged = true;
                    mRl_collectAddBtn.setVisibility(View.GONE);
                    mRl_collectDelBtn.setVisibility(View.VISIBLE);
                    UtilDialog.showToast(R.string.dialog_message_successfully_added);
                } else {
                    UtilDialog.showToastText(cloudHttpResponse.getErrorMsg());
                }
            } else {
                UtilDialog.showToast(R.string.tip_connect_server_failed);
            }
        }
    }

    @Override
    public void finish() {
        // The result is only set when a collect change succeeded; otherwise it is left as it was.
        if (collectChanged) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

}
