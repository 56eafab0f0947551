package com.velvovik.cloud.manager;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.d.b.q;
import com.d.b.t;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMember;
import com.velvovik.cloud.data.FileAttachment;
import com.velvovik.library.data.Avatar;
import com.velvovik.library.data.BaseMember;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.views.AvatarTransform;

import java.io.File;

public class AvatarLoader {
    public static AvatarLoader getInstance() {
        return AvatarLoaderHolder.INSTANCE;
    }

    private static class AvatarLoaderHolder {
        private static final AvatarLoader INSTANCE = new AvatarLoader();
    }

    /**
     * imageView must be an ImageView, since every path casts it. A null avatar leaves the view
     * unchanged. DIALOG avatars must be DialogData, and the fixed dialog types below each get
     * their own drawable.
     */
    public void loadAvatar(Context context, Avatar avatar, View imageView) {
        if (avatar != null) {
            if (avatar.getAvatarType().equals(Avatar.AvatarType.DIALOG)) {
                DialogData dialogData = (DialogData) avatar;
                int memberId = 0;
                if (dialogData.getType().equals("sys")) {
                    t.a(context).a(R.drawable.yk_dialog_ic_sys).a((ImageView) imageView);
                } else if (dialogData.getType().equals("admin")) {
                    t.a(context).a(R.drawable.yk_dialog_ic_admin).a((ImageView) imageView);
                } else if (dialogData.getType().equals("notice")) {
                    t.a(context).a(R.drawable.yk_dialog_ic_notice).a((ImageView) imageView);
                } else if (dialogData.getType().equals("link")) {
                    t.a(context).a(R.drawable.yk_dialog_ic_link).a((ImageView) imageView);
                } else if (dialogData.getType().equals("remind")) {
                    t.a(context).a(R.drawable.yk_dialog_ic_remind).a((ImageView) imageView);
                } else if (dialogData.getType().equals("private")) {
                    // private dialog: show the avatar of the first member that is not the current user
                    String[] ids = dialogData.getCreator().split("&");
                    // The creator string is expected as two numeric ids joined by "&", or parsing
                    // throws. Equal ids mean a dialog with oneself, so that id is used. If no id
                    // differs from the current member, memberId stays 0.
                    if (ids[0].equals(ids[1])) {
                        memberId = Integer.parseInt(ids[0]);
                    } else {
                        for (String id : ids) {
                            if (Integer.parseInt(id) != CloudApi.getInstance().getMemberId()) {
                                memberId = Integer.parseInt(id);
                                break;
                            }
                        }
                    }
                    DialogMember dialogMember = new DialogMember();
                    dialogMember.setMemberId(memberId);
                    dialogMember.setName(dialogData.getDialogName());
                    dialogMember.setEntId(dialogData.getEntId());
                    loadMemberAvatar(context, dialogMember, (ImageView) imageView);
                } else if (TextUtils.isEmpty(dialogData.getAvatarPath())) {
                    t.a(context).a(R.drawable.ic_cloud_default).a((ImageView) imageView);
                } else {
                    t.a(context).a(dialogData.getAvatarPath()).b(R.drawable.ic_cloud_default).a(R.drawable.ic_cloud_default).a(new AvatarTransform(context)).a((ImageView) imageView);
                }
            } else {
                // Only LIBRARY, FILE and MEMBER are handled here. SYS and any other type leave the
                // view unchanged.
                switch (avatar.getAvatarType()) {
                    case LIBRARY:
                    case FILE:
                        loadAvatarByType(context, avatar.getAvatarType(), avatar.getAvatarUrl(), (ImageView) imageView);
                        break;
                    case MEMBER:
                        loadMemberAvatar(context, (BaseMember) avatar, (ImageView) imageView);
                        break;
                }
            }
        }
    }

    /**
     * Each type has its own placeholder, used both while loading and when url is empty. Only
     * LIBRARY images pass through AvatarTransform. Types other than LIBRARY, FILE and SYS do
     * nothing.
     */
    public void loadAvatarByType(Context context, Avatar.AvatarType avatarType, String url, ImageView imageView) {
        if (avatarType.equals(Avatar.AvatarType.LIBRARY)) {
            if (!TextUtils.isEmpty(url)) {
                t.a(context).a(url).b(R.drawable.ic_cloud_default).a(R.drawable.ic_cloud_default).a(new AvatarTransform(context)).a((ImageView) imageView);
            } else {
                t.a(context).a(R.drawable.ic_cloud_default).a(imageView);
            }
        } else if (avatarType.equals(Avatar.AvatarType.FILE)) {
            if (!TextUtils.isEmpty(url)) {
                t.a(context).a(url).b(R.drawable.ic_image).a(R.drawable.ic_image).a(imageView);
            } else {
                t.a(context).a(R.drawable.ic_image).a(imageView);
            }
        } else if (avatarType.equals(Avatar.AvatarType.SYS)) {
            if (!TextUtils.isEmpty(url)) {
                t.a(context).a(url).b(R.drawable.yk_dialog_message_sys_img_holder).a(R.drawable.yk_dialog_message_sys_img_holder).a(imageView);
            } else {
                t.a(context).a(R.drawable.yk_dialog_message_sys_img_holder).a(imageView);
            }
        }
    }

    /**
     * A received file: the cached copy of an image, otherwise the icon of its type.
     */
    public void loadThumbnail(Context context, FileAttachment attachment, ImageView imageView) {
        int iconRes = attachment.getDir() == 1 ? R.drawable.yk_ic_dir
                : FileTypeUtils.getIconResId(context, attachment.getFilename());
        File cached = new File(CloudHelper.getLocalPath(attachment.getFileHash(), attachment.getFilename()));
        if (attachment.getDir() != 1 && FileTypeUtils.isImage(attachment.getFilename()) && cached.exists()) {
            t.a(context).a(cached).b(iconRes).a(iconRes).a(imageView);
        } else {
            t.a(context).a(iconRes).a(imageView);
        }
    }

    /**
     * The two calls differ only by q.NO_CACHE, which is added when
     * DateUtil.shouldSkipAvatarCache() returns true.
     */
    public void loadMemberAvatar(Context context, BaseMember member, ImageView imageView) {
        if (DateUtil.shouldSkipAvatarCache()) {
            t.a(context).a(member.getAvatarUrl()).b(R.drawable.person).a(q.NO_CACHE).a(R.drawable.person).a(new AvatarTransform(context)).a((ImageView) imageView);
        } else {
            t.a(context).a(member.getAvatarUrl()).b(R.drawable.person).a(R.drawable.person).a(new AvatarTransform(context)).a((ImageView) imageView);
        }
    }
}
