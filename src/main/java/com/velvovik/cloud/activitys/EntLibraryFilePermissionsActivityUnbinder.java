package com.velvovik.cloud.activitys;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.velvovik.cloud.R;
import io.github.rockerhieu.emojicon.EmojiconEditText;

/**
 * Binds the fields of EntLibraryFilePermissionsActivity for EntLibraryFilePermissionsActivity_ViewBinder.
 */
public class EntLibraryFilePermissionsActivityUnbinder<T extends EntLibraryFilePermissionsActivity> implements Unbinder {
    protected T target;

    public EntLibraryFilePermissionsActivityUnbinder(T target, Finder finder, Object source) {
        this.target = target;
        target.mPreviewSwitchButton = finder.findRequiredViewAsType(source, R.id.btn_preview_permission, "field 'mPreviewSwitchButton'", SwitchCompat.class);
        target.mDownloadSwitchButton = finder.findRequiredViewAsType(source, R.id.btn_download_permission, "field 'mDownloadSwitchButton'", SwitchCompat.class);
        target.mUploadSwitchButton = finder.findRequiredViewAsType(source, R.id.btn_upload_permission, "field 'mUploadSwitchButton'", SwitchCompat.class);
        target.mRl_expiredDays = finder.findRequiredViewAsType(source, R.id.yk_file_permissions_expired_days_rl, "field 'mRl_expiredDays'", View.class);
        target.mTv_expiredDaysHint = finder.findRequiredViewAsType(source, R.id.yk_file_permissions_expired_days_hint_tv, "field 'mTv_expiredDaysHint'", TextView.class);
        target.mRl_expiredDate = finder.findRequiredViewAsType(source, R.id.yk_file_permissions_expired_date_rl, "field 'mRl_expiredDate'", View.class);
        target.mTv_expiredDateHint = finder.findRequiredViewAsType(source, R.id.yk_file_permissions_expired_date_hint_tv, "field 'mTv_expiredDateHint'", TextView.class);
        target.mLl_expiredSetting = finder.findRequiredViewAsType(source, R.id.yk_file_permissions_expired_setting_ll, "field 'mLl_expiredSetting'", View.class);
        target.mFilePic_iv = finder.findRequiredViewAsType(source, R.id.file_item_pic, "field 'mFilePic_iv'", ImageView.class);
        target.mFileName_tv = finder.findRequiredViewAsType(source, R.id.file_item_name, "field 'mFileName_tv'", TextView.class);
        target.mFileSize_tv = finder.findRequiredViewAsType(source, R.id.file_item_size, "field 'mFileSize_tv'", TextView.class);
        target.mFilePostscrip_ll = finder.findRequiredViewAsType(source, R.id.yk_send_file_postscript_ll, "field 'mFilePostscrip_ll'", View.class);
        target.mPostscriptNumber_tv = finder.findRequiredViewAsType(source, R.id.yk_send_file_postscript_number_tv, "field 'mPostscriptNumber_tv'", TextView.class);
        target.mPostscript_et = finder.findRequiredViewAsType(source, R.id.yk_send_file_postscript_et, "field 'mPostscript_et'", EmojiconEditText.class);
        target.mUpload_ll = finder.findRequiredViewAsType(source, R.id.upload_permission_ll, "field 'mUpload_ll'", View.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.mPreviewSwitchButton = null;
        target.mDownloadSwitchButton = null;
        target.mUploadSwitchButton = null;
        target.mRl_expiredDays = null;
        target.mTv_expiredDaysHint = null;
        target.mRl_expiredDate = null;
        target.mTv_expiredDateHint = null;
        target.mLl_expiredSetting = null;
        target.mFilePic_iv = null;
        target.mFileName_tv = null;
        target.mFileSize_tv = null;
        target.mFilePostscrip_ll = null;
        target.mPostscriptNumber_tv = null;
        target.mPostscript_et = null;
        target.mUpload_ll = null;
        this.target = null;
    }
}
