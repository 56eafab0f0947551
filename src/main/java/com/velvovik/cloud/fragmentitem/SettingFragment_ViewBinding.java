/*
 * Sets each view field of SettingFragment to the view with the matching id in the inflated layout,
 * and clears the fields again on unbind. Utils.findRequiredViewAsType throws with the field's name
 * if an id is missing or the view has another type. The constructor therefore has to run on the
 * layout that holds every one of these ids.
 */
package com.velvovik.cloud.fragmentitem;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velvovik.cloud.R;
import com.velvovik.cloud.views.LoadingAvatarView;

public class SettingFragment_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields are set; it is set to null once unbind has run.
   */
  private SettingFragment target;

  /**
   * Each lookup casts to the field's declared type, so a layout change that swaps a view class
   * fails here rather than later.
   */
  public SettingFragment_ViewBinding(SettingFragment target, View source) {
    this.target = target;

    target.mLav_Avatar = Utils.findRequiredViewAsType(source, R.id.user_head_iv, "field 'mLav_Avatar'", LoadingAvatarView.class);
    target.mName_tv = Utils.findRequiredViewAsType(source, R.id.tv_setting_name, "field 'mName_tv'", TextView.class);
    target.mAccount_tv = Utils.findRequiredViewAsType(source, R.id.tv_setting_account, "field 'mAccount_tv'", TextView.class);
    target.mVersion_tv = Utils.findRequiredViewAsType(source, R.id.tv_setting_version, "field 'mVersion_tv'", TextView.class);
    target.mCache_tv = Utils.findRequiredViewAsType(source, R.id.setting_cache_tv, "field 'mCache_tv'", TextView.class);
    target.mPhone_tv = Utils.findRequiredViewAsType(source, R.id.tv_setting_phone, "field 'mPhone_tv'", TextView.class);
    target.mAvatarBtn_rl = Utils.findRequiredViewAsType(source, R.id.rl_setting_head, "field 'mAvatarBtn_rl'", RelativeLayout.class);
    target.mNameBtn_rl = Utils.findRequiredViewAsType(source, R.id.rl_setting_name, "field 'mNameBtn_rl'", RelativeLayout.class);
    target.mPasswordBtn_rl = Utils.findRequiredViewAsType(source, R.id.rl_setting_password, "field 'mPasswordBtn_rl'", RelativeLayout.class);
    target.mSystemSettingBtn_rl = Utils.findRequiredViewAsType(source, R.id.rl_setting_system, "field 'mSystemSettingBtn_rl'", RelativeLayout.class);
    target.mCleanCacheBtn_rl = Utils.findRequiredViewAsType(source, R.id.rl_setting_cache, "field 'mCleanCacheBtn_rl'", RelativeLayout.class);
    target.mCheckVersionBtn = Utils.findRequiredViewAsType(source, R.id.btn_setting_check_version, "field 'mCheckVersionBtn'", SwitchCompat.class);
    target.mPhoneBtn_rl = Utils.findRequiredViewAsType(source, R.id.rl_setting_phone, "field 'mPhoneBtn_rl'", RelativeLayout.class);
    target.mSecurity_rl = Utils.findRequiredViewAsType(source, R.id.rl_setting_security, "field 'mSecurity_rl'", RelativeLayout.class);
    target.mFeedback_rl = Utils.findRequiredViewAsType(source, R.id.rl_setting_feedback, "field 'mFeedback_rl'", RelativeLayout.class);
    target.mLogoutBtn_rl = Utils.findRequiredViewAsType(source, R.id.setting_logout_rl, "field 'mLogoutBtn_rl'", RelativeLayout.class);
    target.mContentLl = Utils.findRequiredViewAsType(source, R.id.content_usage_ll, "field 'mContentLl'", LinearLayout.class);
  }

  /**
   * Can run only once: target is set to null before the fields are cleared, so a second call sees
   * null and throws.
   */
  @Override
  public void unbind() {
    SettingFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing every field drops the fragment's hold on the view tree; after this, any method that
    // touches these fields gets null.
    target.mLav_Avatar = null;
    target.mName_tv = null;
    target.mAccount_tv = null;
    target.mVersion_tv = null;
    target.mCache_tv = null;
    target.mPhone_tv = null;
    target.mAvatarBtn_rl = null;
    target.mNameBtn_rl = null;
    target.mPasswordBtn_rl = null;
    target.mSystemSettingBtn_rl = null;
    target.mCleanCacheBtn_rl = null;
    target.mCheckVersionBtn = null;
    target.mPhoneBtn_rl = null;
    target.mSecurity_rl = null;
    target.mFeedback_rl = null;
    target.mLogoutBtn_rl = null;
    target.mContentLl = null;
  }
}
