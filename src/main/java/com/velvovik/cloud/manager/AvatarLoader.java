/*
 * Chooses an image for an avatar-bearing object and loads it into an ImageView with Picasso.
 * loadAvatar sorts by avatar type. Dialogs get a fixed drawable for the sys, admin, notice, link
 * and remind types. Private dialogs get the other member's avatar, and any other dialog uses its
 * own avatar path. Library and file avatars go through loadAvatarByType and members through
 * loadMemberAvatar. loadThumbnail is separate: it picks a cached local image or a type icon for a
 * file attachment.
 */
package com.velvovik.cloud.manager;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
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

    /**
     * The holder class is initialized on the first getInstance call, so the single instance is
     * created lazily, and JVM class initialization creates it once.
     */
    private static class AvatarLoaderHolder {
        private static final AvatarLoader INSTANCE = new AvatarLoader();
    }

    /**
     * A null avatar loads nothing. Every branch casts the view to ImageView. Non-dialog types
     * other than LIBRARY, FILE and MEMBER, such as SYS, fall through the switch and load nothing.
     */
    public void loadAvatar(Context context, Avatar avatar, View imageView) {
        if (avatar != null) {
            if (avatar.getAvatarType().equals(Avatar.AvatarType.DIALOG)) {
                // An avatar of type DIALOG must be a DialogData instance, or this cast throws.
                DialogData dialogData = (DialogData) avatar;
                // Stays 0 in a private dialog if no id in the creator string differs from the
                // current user.
                int memberId = 0;
                // getType() must not be null, since each comparison calls equals on it.
                if (dialogData.getType().equals("sys")) {
                    Picasso.with(context).load(R.drawable.yk_dialog_ic_sys).into((ImageView) imageView);
                } else if (dialogData.getType().equals("admin")) {
                    Picasso.with(context).load(R.drawable.yk_dialog_ic_admin).into((ImageView) imageView);
                } else if (dialogData.getType().equals("notice")) {
                    Picasso.with(context).load(R.drawable.yk_dialog_ic_notice).into((ImageView) imageView);
                } else if (dialogData.getType().equals("link")) {
                    Picasso.with(context).load(R.drawable.yk_dialog_ic_link).into((ImageView) imageView);
                } else if (dialogData.getType().equals("remind")) {
                    Picasso.with(context).load(R.drawable.yk_dialog_ic_remind).into((ImageView) imageView);
                } else if (dialogData.getType().equals("private")) {
                    // private dialog: show the avatar of the first member that is not the current user
                    String[] ids = dialogData.getCreator().split("&");
                    // The creator string needs at least two parts, or ids[1] throws. For "12&12"
                    // (a dialog with oneself) the id 12 is used as is. For "12&34" with current
                    // user 12, the loop picks 34.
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
                    // A throwaway member carries the resolved id, dialog name and enterprise id,
                    // so loadMemberAvatar can read its avatar URL like any member's.
                    DialogMember dialogMember = new DialogMember();
                    dialogMember.setMemberId(memberId);
                    dialogMember.setName(dialogData.getDialogName());
                    dialogMember.setEntId(dialogData.getEntId());
                    loadMemberAvatar(context, dialogMember, (ImageView) imageView);
                } else if (TextUtils.isEmpty(dialogData.getAvatarPath())) {
                    Picasso.with(context).load(R.drawable.ic_cloud_default).into((ImageView) imageView);
                } else {
                    // The default cloud icon is both placeholder and error image. AvatarTransform
                    // is applied only to the remote image, not to the fallback.
                    Picasso.with(context).load(dialogData.getAvatarPath()).error(R.drawable.ic_cloud_default).placeholder(R.drawable.ic_cloud_default).transform(new AvatarTransform(context)).into((ImageView) imageView);
                }
            } else {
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
     * Each type has its own fallback drawable, used for an empty URL and as placeholder and error
     * image. Only LIBRARY images go through AvatarTransform. DIALOG and MEMBER load nothing here.
     */
    public void loadAvatarByType(Context context, Avatar.AvatarType avatarType, String url, ImageView imageView) {
        if (avatarType.equals(Avatar.AvatarType.LIBRARY)) {
            if (!TextUtils.isEmpty(url)) {
                Picasso.with(context).load(url).error(R.drawable.ic_cloud_default).placeholder(R.drawable.ic_cloud_default).transform(new AvatarTransform(context)).into((ImageView) imageView);
            } else {
                Picasso.with(context).load(R.drawable.ic_cloud_default).into(imageView);
            }
        } else if (avatarType.equals(Avatar.AvatarType.FILE)) {
            if (!TextUtils.isEmpty(url)) {
                Picasso.with(context).load(url).error(R.drawable.ic_image).placeholder(R.drawable.ic_image).into(imageView);
            } else {
                Picasso.with(context).load(R.drawable.ic_image).into(imageView);
            }
        } else if (avatarType.equals(Avatar.AvatarType.SYS)) {
            if (!TextUtils.isEmpty(url)) {
                Picasso.with(context).load(url).error(R.drawable.yk_dialog_message_sys_img_holder).placeholder(R.drawable.yk_dialog_message_sys_img_holder).into(imageView);
            } else {
                Picasso.with(context).load(R.drawable.yk_dialog_message_sys_img_holder).into(imageView);
            }
        }
    }

    /**
     * A received file: the cached copy of an image, otherwise the icon of its type.
     */
    public void loadThumbnail(Context context, FileAttachment attachment, ImageView imageView) {
        // A dir value of 1 marks a folder and gets the folder icon. Other entries get the icon
        // FileTypeUtils picks from the file name.
        int iconRes = attachment.getDir() == 1 ? R.drawable.yk_ic_dir
                : FileTypeUtils.getIconResId(context, attachment.getFilename());
        // The local copy is looked up by file hash plus file name, so the same hash under another
        // name is a different cached file.
        File cached = new File(CloudHelper.getLocalPath(attachment.getFileHash(), attachment.getFilename()));
        // The cached file is loaded only for non-folders whose name is an image type and whose
        // copy exists. The type icon covers the load and any decode error.
        if (attachment.getDir() != 1 && FileTypeUtils.isImage(attachment.getFilename()) && cached.exists()) {
            Picasso.with(context).load(cached).error(iconRes).placeholder(iconRes).into(imageView);
        } else {
            Picasso.with(context).load(iconRes).into(imageView);
        }
    }

    /**
     * The two calls differ only by MemoryPolicy.NO_CACHE, which is added when
     * DateUtil.shouldSkipAvatarCache() returns true.
     */
    public void loadMemberAvatar(Context context, BaseMember member, ImageView imageView) {
        // With NO_CACHE Picasso neither reads nor stores this image in its memory cache, so the
        // URL is fetched again.
        if (DateUtil.shouldSkipAvatarCache()) {
            Picasso.with(context).load(member.getAvatarUrl()).error(R.drawable.person).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.person).transform(new AvatarTransform(context)).into((ImageView) imageView);
        } else {
            Picasso.with(context).load(member.getAvatarUrl()).error(R.drawable.person).placeholder(R.drawable.person).transform(new AvatarTransform(context)).into((ImageView) imageView);
        }
    }
}
