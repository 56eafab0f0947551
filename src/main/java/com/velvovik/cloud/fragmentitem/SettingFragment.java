/*
 * Shows the signed-in member's account details, app version, cache size and an enterprise usage
 * entry, and sends each settings row tap to an editor screen, a dialog or the avatar image flow.
 * onCreateView binds the views and click listeners. loadContent fills them the first time (guarded
 * by isLoaded) and afterwards only recomputes the cache size, while reloadData refills everything.
 * A new avatar comes from the image picker (request 4) or a crop app (request 2), is PNG-encoded
 * in memory and uploaded through CloudApi. Name and phone edits return with request codes 1011 and
 * 1202 and are written into the cached account info, and onDetach cancels running network tasks.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cocosw.bottomsheet.BottomSheet;
import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.OfflineCache;
import com.velvovik.cloud.activitys.SystemSettingActivity;
import com.velvovik.cloud.activitys.UsageStatisticsActivity;
import com.velvovik.cloud.activitys.UserFeedBackActivity;
import com.velvovik.cloud.activitys.UserNameModifyActivity;
import com.velvovik.cloud.activitys.UserPasswordModifyActivity;
import com.velvovik.cloud.activitys.UserPhoneModifyActivity;
import com.velvovik.cloud.activitys.UserSecurityActivity;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.views.LoadingAvatarView;
import com.velvovik.library.activitys.ImageGridActivity;
import com.velvovik.library.callback.ActionCallback;
import com.velvovik.library.callback.DataCallback;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.data.ImageItem;
import com.velvovik.library.dialog.ListDialogBuilder;
import com.velvovik.library.loader.ImagePickerLoader;
import com.velvovik.library.HttpEngine.ResponseCallback;
import com.velvovik.library.picker.ImagePickerConfig;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.ToastUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

// 设置页面
public class SettingFragment extends LoadableFragment implements
        View.OnClickListener, ResponseCallback {

    /**
     * Last known member name and phone, handed to the editor screens as their starting values;
     * both stay empty strings until account info has loaded.
     */
    private String memberName = "";
    private String memberPhone = "";
    /**
     * Shared picker configuration, fetched and reset on every click so earlier settings do not
     * leak into the next pick.
     */
    private ImagePickerConfig imagePicker;
    /**
     * Image given to the crop app as its data; it is set by request 3 and its file is deleted
     * after a crop result is handled.
     */
    private Uri cropUri;
    /**
     * Kept so onDetach can cancel the upload if the fragment goes away while it runs.
     */
    private AsyncTask avatarUploadTask;
    /**
     * Holds the latest enterprise usage request, also cancelled in onDetach.
     */
    private AsyncTask requestTask;
    /**
     * Enterprises whose usage this member may view; rebuilt by refreshEntList and null until the
     * first refresh.
     */
    private ArrayList<EnterpriseData> entList;

    public SettingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.setting_fragment, container, false);
        setHasOptionsMenu(true);
        // Views must be bound before loadContent or reloadData touch any of the bound fields.
        setupViews(v);

        return v;
    }

    @BindView(R.id.rl_setting_name)
    RelativeLayout mNameBtn_rl;

    @BindView(R.id.rl_setting_phone)
    RelativeLayout mPhoneBtn_rl;

    @BindView(R.id.rl_setting_password)
    RelativeLayout mPasswordBtn_rl;

    @BindView(R.id.rl_setting_head)
    RelativeLayout mAvatarBtn_rl;

    @BindView(R.id.rl_setting_cache)
    RelativeLayout mCleanCacheBtn_rl;

    @BindView(R.id.user_head_iv)
    LoadingAvatarView mLav_Avatar;

    @BindView(R.id.tv_setting_account)
    TextView mAccount_tv;

    @BindView(R.id.tv_setting_name)
    TextView mName_tv;

    @BindView(R.id.tv_setting_phone)
    TextView mPhone_tv;

    @BindView(R.id.tv_setting_version)
    TextView mVersion_tv;

    @BindView(R.id.setting_cache_tv)
    TextView mCache_tv;

    @BindView(R.id.btn_setting_check_version)
    SwitchCompat mCheckVersionBtn;

    @BindView(R.id.rl_setting_system)
    RelativeLayout mSystemSettingBtn_rl;

    @BindView(R.id.rl_setting_security)
    RelativeLayout mSecurity_rl;

    @BindView(R.id.rl_setting_feedback)
    RelativeLayout mFeedback_rl;

    @BindView(R.id.setting_logout_rl)
    RelativeLayout mLogoutBtn_rl;

    @BindView(R.id.content_usage_ll)
    LinearLayout mContentLl;

    /**
     * ButterKnife.bind has to run first, because every listener below is set on a field it fills.
     * The usage row gets its listener in refreshEntList instead, and only when there is at least
     * one viewable enterprise.
     */
    private void setupViews(View v) {
        ButterKnife.bind(this, v);
        mAvatarBtn_rl.setOnClickListener(this);
        mNameBtn_rl.setOnClickListener(this);
        mPhoneBtn_rl.setOnClickListener(this);
        mPasswordBtn_rl.setOnClickListener(this);
        mCleanCacheBtn_rl.setOnClickListener(this);
        mSystemSettingBtn_rl.setOnClickListener(this);
        mSecurity_rl.setOnClickListener(this);
        mFeedback_rl.setOnClickListener(this);
        mLogoutBtn_rl.setOnClickListener(this);
    }

    /**
     * Copies the cached account info into the labels and the two member fields. When no account
     * info exists, the labels keep their previous text, but the version label is filled in either
     * case.
     */
    private void loadAccountInfo() {
        AccountInfoData data = CloudApi.getInstance().getAccountInfo();
        if (data != null) {
            memberName = data.getMemberName();
            memberPhone = data.getMemberPhone();
            mName_tv.setText(data.getMemberName());
            mAccount_tv.setText(data.getEmail());
            mLav_Avatar.setAvatar(data.getMemberId(), data.getMemberName());
            // A missing phone shows a "not set" placeholder rather than a blank label.
            if (TextUtils.isEmpty(memberPhone)) {
                mPhone_tv.setText(R.string.main_setting_no_set);
            } else {
                mPhone_tv.setText(memberPhone);
            }
        }

        mVersion_tv.setText(DateUtil.getVersionName(getActivity()));
    }

    /**
     * Keeps only enterprises from the local database that allow viewing usage, and shows the usage
     * row only if any remain. For example, if 3 enterprises are stored and 1 is viewable, the row
     * is shown and a tap opens that one directly.
     */
    public void refreshEntList() {
        entList = new ArrayList<>();
        List<EnterpriseData> sourceEntList = MountDataBaseManager.getInstance().queryEnts(false);
        for (EnterpriseData ent : sourceEntList) {
            if (ent.canViewUsage()) {
                entList.add(ent);
            }
        }
        if(entList.size()>0) {
            mContentLl.setVisibility(View.VISIBLE);
            mContentLl.setOnClickListener(this);
        }else{
            mContentLl.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a "computing" text until the asynchronous size arrives.
     */
    private void refreshCacheSize() {
        mCache_tv.setText(R.string.computing);
        AppSettings.calculateCacheSize(new DataCallback() {

            @Override
            public void onResult(Object object) {
                // The callback result is turned into a string and parsed, so it must be a whole
                // number of bytes or parseLong throws NumberFormatException.
                long size = Long.parseLong(object.toString());
                mCache_tv.setText(DateUtil.formatSize(getActivity(), size));
            }
        });
    }

    /**
     * The first call fills every section and attaches the switch listener. Later calls only
     * refresh the cache size, which a cache clear elsewhere may have changed.
     */
    @Override
    public void loadContent() {
        if (!isLoaded) {
            loadAccountInfo();
            refreshEntList();
            refreshCacheSize();
            // setChecked runs before the listener is attached, so restoring the saved value on
            // first load does not write it back. On later loads the listener is already attached.
            mCheckVersionBtn.setChecked(AppSettings.isCheckVersion(getActivity()));
            mCheckVersionBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    AppSettings.setCheckVersion(getActivity(), isChecked);
                }
            });

            isLoaded = true;
        } else {
            refreshCacheSize();
        }
    }

    public void reloadData() {
        loadAccountInfo();
        refreshEntList();
        refreshCacheSize();
    }

    /**
     * Clears the loaded flag so the next loadContent does a full reload instead of only a cache
     * refresh.
     */
    @Override
    public void showLoadError() {
        isLoaded = false;
        loadContent();
    }

    /**
     * Receives the enterprise usage result started by fetchEntUsage. The loading dialog is
     * dismissed before any branch, so it closes even on errors.
     */
    @Override
    public void onResponse(int action, Object result, int state) {
        ToastUtils.dismissLoading(getActivity());

        // State 1 is treated as no network; the result is ignored.
        if (state == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            return;
        }

        switch (action) {
            // Only action 156 is handled; any other action does nothing once the dialog has
            // closed.
            case 156:
                if (result != null) {
                    EnterpriseData ent = (EnterpriseData) result;
                    // A code of 200 opens the statistics screen with the returned enterprise under
                    // "ent_data". Any other code shows the server's error message, and a null
                    // result shows a connection failure toast.
                    if (ent.getCode() == 200) {
                        Intent intent = new Intent(getActivity(), UsageStatisticsActivity.class);
                        intent.putExtra("ent_data",ent);
                        startActivity(intent);
                    } else {
                        ToastUtils.showMessage(ent.getErrorMsg());
                    }
                } else {
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                }
                break;
        }
    }

    /**
     * Shows a cancellable loading dialog, then stores the new request in requestTask so onDetach
     * can cancel it. The answer comes back through onResponse.
     */
    private void fetchEntUsage(int entId) {
        ToastUtils.showLoading(getActivity(), getString(R.string.dialog_loading), requestTask);
        requestTask = CloudApi.getInstance().fetchEntInfoAsync(entId, this);
    }

    /**
     * The picker singleton is reset and given its loader on every click, including clicks that do
     * not pick images. openImagePicker relies on this having happened.
     */
    @Override
    public void onClick(View v) {
        imagePicker = ImagePickerConfig.getInstance();
        imagePicker.reset();
        imagePicker.setImageLoader(new ImagePickerLoader());
        switch (v.getId()) {
            case R.id.rl_setting_head: //修改头像
                openImagePicker();
                break;
            case R.id.rl_setting_name://修改用户名字
                Intent nameIntent = new Intent(getActivity(), UserNameModifyActivity.class);
                nameIntent.putExtra("member_name", memberName);
                startActivityForResult(nameIntent, 1011);
                break;
            case R.id.rl_setting_phone: //修改手机号码
                Intent phoneIntent = new Intent(getActivity(), UserPhoneModifyActivity.class);
                phoneIntent.putExtra("member_phone", memberPhone);
                startActivityForResult(phoneIntent, 1202);
                break;
            case R.id.rl_setting_password: //修改密码
                Intent intentPassword = new Intent(getActivity(), UserPasswordModifyActivity.class);
                startActivity(intentPassword);
                break;
            // Only reachable while the usage row is visible, which refreshEntList allows only when
            // entList has at least one enterprise. With more than one, a bottom sheet lets the
            // user choose; with exactly one, its usage is fetched at once.
            case R.id.content_usage_ll:
                if (entList.size() > 1) {
                    BottomSheet sheet = new BottomSheet.Builder(getActivity()).title(R.string.main_setting_ent_usage_title).sheet(R.menu.menu_sheet_empty)
                            .listener(new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The menu items below use each enterprise id as their item
                                    // id, and which is passed on unchanged as the id to fetch.
                                    fetchEntUsage(which);
                                }
                            }).build();
                    Menu menu = sheet.getMenu();

                    for (EnterpriseData ent : entList) {
                        // Adds one item per viewable enterprise, with the enterprise id as the
                        // item id and its name as the title.
                        menu.add(0, ent.getEntId(), 0, ent.getEntName());
                    }

                    sheet.show();
                }else{
                    fetchEntUsage(entList.get(0).getEntId());
                }
                break;
            case R.id.rl_setting_cache: //清除缓存
                // The callback runs after the dialog finishes clearing. It shows a success message
                // and recomputes the size so the label drops.
                AppDialogs.showClearCacheDialog(getActivity(), new ActionCallback() {
                    @Override
                    public void onComplete() {
                        ToastUtils.showMessage(String.format(getString(R.string.action_succuss), getString(R.string.clear_cache)));
                        refreshCacheSize();
                    }
                });
                break;
            case R.id.rl_setting_security://修改安全设置
                Intent securityIntent = new Intent(getActivity(), UserSecurityActivity.class);
                startActivity(securityIntent);
                break;
            case R.id.rl_setting_system: //修改系统设置
                Intent systemIntent = new Intent(getActivity(), SystemSettingActivity.class);
                startActivity(systemIntent);
                break;
            case R.id.rl_setting_feedback: // 用户反馈
                Intent feedbackIntent = new Intent(getActivity(), UserFeedBackActivity.class);
                startActivity(feedbackIntent);
                break;
            case R.id.setting_logout_rl://退出登录
                AppDialogs.showLogoutDialog(getActivity());
                break;
        }
    }

    /**
     * Configures the picker for one square cropped image, with the camera offered and no
     * original-size option. The result comes back to onActivityResult with request code 4. It
     * reads imagePicker, so it needs onClick to have set it first.
     */
    public void openImagePicker() {
        imagePicker.setMultiSelect(false);
        imagePicker.setShowCamera(true);
        imagePicker.setCropEnabled(true);
        imagePicker.setKeepRectangle(false);
        imagePicker.setShowOriginal(false);
        imagePicker.setSquare(true);

        Intent intent = new Intent(getActivity(), ImageGridActivity.class);
        startActivityForResult(intent, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 4 is the picker, 2 the crop app, 1011 the name editor and 1202 the phone
        // editor. Codes 1 and 3 both lead on to startCrop.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    startCrop();
                }
                break;
            case 2:
                if (resultCode != Activity.RESULT_OK)
                    return;

                Bitmap avatar;
                // startCrop asks for return-data, so a crop app may return the bitmap in the
                // "data" extra. Without extras, the bitmap is decoded from the file path of the
                // returned URI.
                Bundle extras = data.getExtras();
                if (extras != null) {
                    avatar = extras.getParcelable("data");
                } else {
                    Uri dataUri = data.getData();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    dataUri.getPath();
                    avatar = BitmapFactory.decodeFile(dataUri.getPath(), options);
                }

                if (avatar != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 100 has no effect. The whole
                    // image is held in memory and streamed to the upload from a byte array.
                    avatar.compress(Bitmap.CompressFormat.PNG, 100, out);
                    ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
                    mLav_Avatar.setLoading(true);
                    avatarUploadTask = CloudApi.getInstance().uploadAvatar(new ResponseCallback() {
                        @Override
                        public void onResponse(int action, Object result, int state) {
                            if (state == 1) {
                                ToastUtils.showToast(R.string.tip_net_is_not_available);
                                return;
                            }
                            switch (action) {
                                case 106:
                                    if (result != null) {
                                        BaseData resultData = (BaseData) result;
                                        // Code 200 means the server accepted the image, and only
                                        // then does the view show the new bitmap; otherwise the
                                        // server's message is shown.
                                        if (resultData.getCode() == 200) {
                                            mLav_Avatar.setAvatarImage(DateUtil.convertBitmap(avatar,getActivity(),false));
                                        } else {
                                            ToastUtils.showMessage(resultData.getErrorMsg());
                                        }
                                        mLav_Avatar.setLoading(false);
                                    } else {
                                        ToastUtils.showToast(R.string.tip_connect_server_failed);
                                    }
                                    break;
                            }
                        }
                    }, in);
                }

                // The crop source file is removed once the result is handled, whether or not a
                // bitmap was obtained.
                File file = new File(cropUri.getPath());
                if (file.exists()) {
                    file.delete();
                }
                break;
            case 3:
                if (resultCode != Activity.RESULT_OK)
                    return;

                // Remembers the chosen image so startCrop can hand it to the crop app.
                cropUri = data.getData();
                startCrop();
                break;
            case 4:
                //拿到选样的照片
                if (data != null && resultCode == ImageGridActivity.RESULT_CODE_ITEMS) {
                    // Multi-select is off, so the first item in the list is the picked and already
                    // cropped image.
                    ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");

                    String imagePath = images.get(0).path;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
                    if (bitmap != null) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
                        mLav_Avatar.setLoading(true);
                        avatarUploadTask = CloudApi.getInstance().uploadAvatar(new ResponseCallback() {
                            @Override
                            public void onResponse(int action, Object result, int state) {
                                if (state == 1) {
                                    ToastUtils.showToast(R.string.tip_net_is_not_available);
                                    return;
                                }
                                switch (action) {
                                    case 106:
                                        if (result != null) {
                                            BaseData resultData = (BaseData) result;
                                            if (resultData.getCode() == 200) {
                                                mLav_Avatar.setAvatarImage(DateUtil.convertBitmap(bitmap,getActivity(),false));
                                            } else {
                                                ToastUtils.showMessage(resultData.getErrorMsg());
                                            }
                                            mLav_Avatar.setLoading(false);
                                        } else {
                                            ToastUtils.showToast(R.string.tip_connect_server_failed);
                                        }
                                        break;
                                }
                            }
                        }, in);
                    }
                }
                break;
            // A successful name edit updates the field, the label and the cached account info, so
            // a later loadAccountInfo shows the new name.
            case 1011:
                if (resultCode == Activity.RESULT_OK) {
                    memberName = data.getStringExtra("member_name");
                    mName_tv.setText(memberName);
                    saveMemberName(memberName);
                }
                break;
            case 1202:
                if (resultCode == Activity.RESULT_OK) {
                    memberPhone = data.getStringExtra("member_phone");
                    mPhone_tv.setText(memberPhone);
                    saveMemberPhone(memberPhone);
                }
                break;
        }
    }

    /**
     * Changes the account object returned by CloudApi and saves it with OfflineCache; if no
     * account info exists, nothing is stored. saveMemberPhone below follows the same steps for the
     * phone.
     */
    private void saveMemberName(String memberName) {
        AccountInfoData data = CloudApi.getInstance().getAccountInfo();
        if (data != null) {
            data.setMemberName(memberName);
            OfflineCache.saveAccountInfo(data);
        }
    }

    private void saveMemberPhone(String memberPhone) {
        AccountInfoData data = CloudApi.getInstance().getAccountInfo();
        if (data != null) {
            data.setMemberPhone(memberPhone);
            OfflineCache.saveAccountInfo(data);
        }
    }

    /**
     * Looks up every activity that answers the crop action. None gives a toast, one is started
     * directly with an explicit component, and several are listed in a dialog so the user chooses.
     * Each choice returns with request code 2.
     */
    private void startCrop() {
        final ArrayList<CropAppItem> apps = new ArrayList();

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");

        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, 0);

        int size = list.size();
        if (size == 0) {
            ToastUtils.showToast(R.string.upload_avartar_cant_find_any_crop_app);
        } else {
            intent.setData(cropUri);
            // Asks for a 200 by 200 output at a 1:1 aspect ratio, with the bitmap returned in the
            // result extras, which is what case 2 reads first.
            intent.putExtra("outputX", 200);
            intent.putExtra("outputY", 200);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", true);

            if (size == 1) {
                Intent i = new Intent(intent);
                ResolveInfo res = list.get(0);

                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

                startActivityForResult(i, 2);
            } else {
                for (ResolveInfo res : list) {
                    CropAppItem item = new CropAppItem();
                    item.label = getActivity().getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
                    item.icon = getActivity().getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
                    // Each app gets its own copy of the intent, so setting one component does not
                    // change the others.
                    item.intent = new Intent(intent);
                    item.intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

                    apps.add(item);
                }

                CropAppAdapter adapter = new CropAppAdapter(getActivity(), apps);

                ListDialogBuilder dialog = ListDialogBuilder.from(getActivity());
                dialog.setTitle(getString(R.string.upload_avartar_select_crop_tools));
                dialog.setAdapter(adapter);
                dialog.setOnItemClickListener(new ListDialogBuilder.OnItemClickListener() {

                    @Override
                    public void onItemClick(int position) {
                        startActivityForResult(apps.get(position).intent, 2);
                    }

                });

                dialog.build().show();
            }
        }
    }

    /**
     * One crop app in the chooser dialog: its label, its icon and an intent aimed at its activity.
     */
    public class CropAppItem {
        public Intent intent;
        public CharSequence label;
        public Drawable icon;
    }

    /**
     * Builds the chooser rows from the crop_selector layout and reuses convertView when the list
     * supplies one.
     */
    public class CropAppAdapter extends ArrayAdapter<CropAppItem> {
        private ArrayList<CropAppItem> items;
        private LayoutInflater inflater;

        public CropAppAdapter(Context context, ArrayList<CropAppItem> items) {
            super(context, R.layout.crop_selector, items);
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.crop_selector, null);
            }

            CropAppItem item = items.get(position);
            if (item != null) {
                ((ImageView) convertView.findViewById(R.id.iv_icon)).setImageDrawable(item.icon);
                ((TextView) convertView.findViewById(R.id.tv_name)).setText(item.label);
            } else {
                // A null item yields a null row view instead of a filled one.
                convertView = null;
            }

            return convertView;
        }
    }

    /**
     * Static, so other classes can ask the settings UI to refresh by broadcasting
     * ACTION_UPDATE_SETTING through any Context.
     */
    public static void sendUpdateBroadcast(Context context) {
        Intent intent = new Intent(BroadcastActions.ACTION_UPDATE_SETTING);
        context.sendBroadcast(intent);
    }

    /**
     * Cancels a running avatar upload or enterprise usage request when the fragment detaches.
     * Passing true allows the worker thread to be interrupted.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Each task exists only once its request has been made, so both fields may still be null
        // here.
        if (avatarUploadTask != null) {
            avatarUploadTask.cancel(true);
        }
        if (requestTask != null) {
            requestTask.cancel(true);
        }
    }
}
