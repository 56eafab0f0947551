/*
 * Looks up the views of a message detail screen in source, stores them on the target activity's
 * fields, and clears them again on unbind. The constructor must run before the activity uses any
 * of these fields. unbind may run only once: it nulls every field and the stored target, so a
 * second call throws.
 */
package com.velvovik.cloud.activitys;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.velvovik.cloud.R;
import com.rockerhieu.emojicon.EmojiconTextView;

/**
 * Binds the fields of DialogMessagePreferenceDetailActivity for DialogMessagePreferenceDetailActivity_ViewBinder.
 */
public class DialogMessagePreferenceDetailActivityUnbinder<T extends DialogMessagePreferenceDetailActivity> implements Unbinder {
    protected T target;

    /**
     * Each lookup is required, so a missing id or a view of another type fails right here, and the
     * quoted field name appears in that error.
     */
    public DialogMessagePreferenceDetailActivityUnbinder(T target, Finder finder, Object source) {
        this.target = target;
        target.mIv_memberAvatar = finder.findRequiredViewAsType(source, R.id.message_preference_member_avatar_iv, "field 'mIv_memberAvatar'", ImageView.class);
        target.mTv_memberName = finder.findRequiredViewAsType(source, R.id.message_preference_member_name_tv, "field 'mTv_memberName'", TextView.class);
        target.mTv_dateline = finder.findRequiredViewAsType(source, R.id.message_preference_dateline_tv, "field 'mTv_dateline'", TextView.class);
        target.mTv_desc = finder.findRequiredViewAsType(source, R.id.message_preference_desc_tv, "field 'mTv_desc'", TextView.class);
        // The file view and the action rows are bound as plain View, so only View methods are
        // available on them without a cast.
        target.mRl_fileView = finder.findRequiredViewAsType(source, R.id.message_preference_file_view_rl, "field 'mRl_fileView'", View.class);
        target.mIv_fileImg = finder.findRequiredViewAsType(source, R.id.message_preference_file_img_iv, "field 'mIv_fileImg'", ImageView.class);
        target.mTv_fileName = finder.findRequiredViewAsType(source, R.id.message_preference_file_name_tv, "field 'mTv_fileName'", TextView.class);
        target.mTv_fileSize = finder.findRequiredViewAsType(source, R.id.message_preference_file_size_tv, "field 'mTv_fileSize'", TextView.class);
        // The content is bound as EmojiconTextView, so the layout must hold that type at this id.
        target.mTv_content = finder.findRequiredViewAsType(source, R.id.message_preference_content_tv, "field 'mTv_content'", EmojiconTextView.class);
        target.mRl_collectDelBtn = finder.findRequiredViewAsType(source, R.id.message_preference_act_collect_del_rl, "field 'mRl_collectDelBtn'", View.class);
        target.mRl_collectAddBtn = finder.findRequiredViewAsType(source, R.id.message_preference_act_collect_add_rl, "field 'mRl_collectAddBtn'", View.class);
        target.mRl_sendBtn = finder.findRequiredViewAsType(source, R.id.message_preference_act_send_rl, "field 'mRl_sendBtn'", View.class);
        target.mRl_moreBtn = finder.findRequiredViewAsType(source, R.id.message_preference_act_more_rl, "field 'mRl_moreBtn'", View.class);
    }

    @Override
    public void unbind() {
        // Reading into a local and checking for null makes a repeated unbind fail loudly instead
        // of passing silently.
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.mIv_memberAvatar = null;
        target.mTv_memberName = null;
        target.mTv_dateline = null;
        target.mTv_desc = null;
        target.mRl_fileView = null;
        target.mIv_fileImg = null;
        target.mTv_fileName = null;
        target.mTv_fileSize = null;
        target.mTv_content = null;
        target.mRl_collectDelBtn = null;
        target.mRl_collectAddBtn = null;
        target.mRl_sendBtn = null;
        target.mRl_moreBtn = null;
        // Dropping the target as well releases the activity from this object.
        this.target = null;
    }
}
