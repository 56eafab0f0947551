/*
 * Builds the row views for search results and a few related lists from one entry point,
 * createItemView, which switches on an integer type code. For each code it inflates a layout,
 * casts the object to the class that code expects and fills the child views, often by highlighting
 * the keyword field in a name or message. Most branches then change each child's id to a resource
 * id looked up by name with the row position as a suffix. Codes not handled by the switch produce
 * no view, and any view that is built is tagged with the object it shows.
 */
package com.velvovik.cloud.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.DialogMessageFileData;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FilePermission;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.image.ImageFetcher;
import com.velvovik.library.util.DateUtil;

import java.util.ArrayList;

public class SearchItemViewFactory {
    /**
     * Search text highlighted in names, messages, emails, mount and department names; it stays
     * null when the no-argument constructor is used until setKeyword is called, and it is read
     * each time a view is built, not stored in the views.
     */
    private String keyword;

    public SearchItemViewFactory() {

    }

    public SearchItemViewFactory(String keyword) {

        this.keyword = keyword;
    }

    /**
     * Affects only views created after this call; rows already built keep the highlighting they
     * were given.
     */
    public void setKeyword(String keyword) {

        this.keyword = keyword;
    }

    /**
     * The object must be of the class the type code expects (0 FileData3, 1 DialogMessageData, 2
     * and 10 MemberData, 5 MountInfo2, 7 and 13 GroupData, 8 DialogData, 11
     * DialogMessageFileData), or the cast throws ClassCastException; codes 3 and 4 accept any
     * object and show its toString(). The loader is used only for design-file thumbnails in code
     * 0. Codes 6, 9, 12 and every other unlisted value reach the default branch and return null.
     */
    public View createItemView(
            Context context, int type, int position, Object object, ImageFetcher loader) {

        LayoutInflater inflater = LayoutInflater.from(context);

        View view = null;

        switch (type) {
            case 0: // file

                FileData3 fileData = (FileData3) object;

                // Inflating with a null parent means the root's layout_* attributes from the XML
                // are not applied.
                view = inflater.inflate(R.layout.search_file_item, null);

                ImageView fileIconIv = (ImageView) view
                        .findViewById(R.id.file_item_pic);
                // Each child is found by its R.id first and only then renamed, because after setId
                // the original R.id no longer matches it; for position 3 the name looked up is
                // "file_item_pic_3". getIdentifier returns 0 when no resource has that name, and
                // the view then gets id 0.
                fileIconIv.setId(context.getResources().getIdentifier(
                        "file_item_pic_" + position, "id",
                        context.getPackageName()));

                TextView fileNameView = (TextView) view
                        .findViewById(R.id.file_item_name);
                fileNameView.setId(context.getResources().getIdentifier(
                        "file_item_name_" + position, "id",
                        context.getPackageName()));
                TextView lastMemberNameView = (TextView) view
                        .findViewById(R.id.file_item_lastmembername);
                lastMemberNameView.setId(context.getResources().getIdentifier(
                        "file_item_lastmembername_" + position, "id",
                        context.getPackageName()));
                TextView fileSizeView = (TextView) view
                        .findViewById(R.id.file_item_size);
                fileSizeView.setId(context.getResources().getIdentifier(
                        "file_item_size_" + position, "id",
                        context.getPackageName()));
                TextView fileDateLineView = (TextView) view
                        .findViewById(R.id.file_item_dateline);
                fileDateLineView.setId(context.getResources().getIdentifier(
                        "file_item_dateline_" + position, "id",
                        context.getPackageName()));

                // Type 1 marks a folder: it gets a folder icon, the collection variant when the
                // permission's collection type is "private", and the size text is cleared.
                if (fileData.getType() == 1) {

                    FilePermission filePermission = fileData
                            .getFilePermission();

                    if (filePermission != null
                            && filePermission
                            .getCollectionType()
                            .equals("private")) {
                        fileIconIv
                                .setImageResource(R.drawable.yk_ic_collection_folder);
                    } else {
                        fileIconIv.setImageResource(R.drawable.yk_ic_dir);
                    }

                    fileSizeView.setText("");
                } else {

                    // The base icon comes from the file data; design files then also get a tag (2
                    // for "ai", 1 for "psd", 0 for any other design extension) and a thumbnail
                    // request through the ImageFetcher, with the tag already on the view when
                    // loadImage is called.
                    fileIconIv.setImageResource(fileData
                            .getIconResId(context));
                    if (FileTypeUtils.isDesignFile(fileData.getFileName())) {
                        if (FileTypeUtils
                                .getExtension(fileData.getFileName())
                                .equals("ai")) {
                            fileIconIv.setTag(2);

                        } else if (FileTypeUtils
                                .getExtension(fileData.getFileName())
                                .equals("psd")) {
                            fileIconIv.setTag(1);

                        } else {
                            fileIconIv.setTag(0);

                        }
                        loader.loadImage(fileData.getThumbnailKey(), fileIconIv, false);

                    }

                    // Files show their formatted size followed by a comma, while folders show an
                    // empty string instead.
                    fileSizeView.setText(DateUtil.formatSize(
                            context, fileData.getSize())
                            + ",");

                }
                lastMemberNameView.setText(fileData.getLastMemberName());
                // The dateline is multiplied by 1000 to give milliseconds; the L suffix keeps the
                // product in long arithmetic, so 3,000,000 seconds becomes 3,000,000,000 ms
                // instead of overflowing the int maximum of 2,147,483,647.
                fileDateLineView.setText(DateUtil.formatTime(fileData.getDateline()
                        * 1000L, "yyyy-MM-dd HH:mm", context));

                // The file name is drawn in color_0 with the keyword parts in color_blue.
                fileNameView.setText(DateUtil.highlightKeyword(context,
                        fileData.getFileName(),
                        keyword, R.color.color_0, R.color.color_blue));

                break;
            case 1: // chat message
                DialogMessageData messageData = (DialogMessageData) object;

                // The dialog is read from the local chat database by the message's dialog id and
                // supplies both the avatar and the title of the row.
                DialogData dialogData = ChatDataBaseManager.getInstance()
                        .getDialogById(messageData.getDialogId());


                view = inflater.inflate(R.layout.search_chat_item, null);

                ImageView imageView = (ImageView) view
                        .findViewById(R.id.search_chat_img_iv);
                imageView.setId(context.getResources().getIdentifier(
                        "search_chat_chat_img_" + position, "id",
                        context.getPackageName()));
                AvatarLoader.getInstance().loadAvatar(
                        context, dialogData, imageView);
                TextView messageTextView = (TextView) view
                        .findViewById(R.id.search_chat_last_message_tv);
                messageTextView.setId(context.getResources().getIdentifier(
                        "search_chat_last_message_" + position, "id",
                        context.getPackageName()));

                TextView titleTextView = (TextView) view
                        .findViewById(R.id.search_chat_title_tv);
                titleTextView.setId(context.getResources().getIdentifier(
                        "search_chat_title_" + position, "id",
                        context.getPackageName()));

                TextView datelineTextView = (TextView) view
                        .findViewById(R.id.search_chat_dateline_tv);
                datelineTextView.setId(context.getResources().getIdentifier(
                        "search_chat_dateline_" + position, "id",
                        context.getPackageName()));

                titleTextView.setText(dialogData.getDialogName());

                // The highlight is applied to the string returned by CloudHelper.ellipsizeName for
                // this keyword, not to the raw message content.
                String elString = CloudHelper.ellipsizeName(
                        keyword, messageData.getContent());
                messageTextView.setText(DateUtil.highlightKeyword(
                        context, elString, keyword, R.color.color_0,
                        R.color.color_blue));

                // Unlike the file row, the message dateline is passed as stored, with no ×1000
                // conversion, and formatting is left to DateUtil.formatDateline.
                datelineTextView.setText(DateUtil.formatDateline(messageData.getDateline(), context));

                break;

            case 2: // member

                MemberData memberData = (MemberData) object;

                view = inflater
                        .inflate(R.layout.search_member_item, null);

                ImageView memberPhotoIv = (ImageView) view
                        .findViewById(R.id.member_avatar);
                memberPhotoIv.setId(context.getResources().getIdentifier(
                        "member_avatar_" + position, "id",
                        context.getPackageName()));

                TextView memberNameView = (TextView) view
                        .findViewById(R.id.member_name);
                memberNameView.setId(context.getResources().getIdentifier(
                        "member_name_" + position, "id",
                        context.getPackageName()));

                AvatarLoader.getInstance().loadAvatar(context, memberData,
                        memberPhotoIv);

                // The name is highlighted with the member's letter also supplied, while the email
                // below passes an empty letter and uses color_9 as its base color.
                memberNameView.setText(DateUtil.highlightKeywordWithLetter(
                        context, memberData.getName(), memberData.getMemberLetter(), keyword,
                        R.color.color_0, R.color.color_blue));

                TextView memberDescriptionTv = (TextView) view
                        .findViewById(R.id.member_description);
                memberDescriptionTv.setId(context.getResources()
                        .getIdentifier(
                                "member_description_" + position, "id",
                                context.getPackageName()));

                memberDescriptionTv.setText(DateUtil.highlightKeywordWithLetter(context,
                        memberData.getEmail(),
                        "", keyword, R.color.color_9, R.color.color_blue));

                TextView mInactivatedTv = (TextView) view
                        .findViewById(R.id.member_inactivated_tv);
                mInactivatedTv.setId(context.getResources()
                        .getIdentifier(
                                "member_inactivated_" + position, "id",
                                context.getPackageName()));

                ImageView mDisableIv = (ImageView) view
                        .findViewById(R.id.member_disable_iv);
                mDisableIv.setId(context.getResources().getIdentifier(
                        "member_disable_" + position, "id",
                        context.getPackageName()));

                // The member state chooses the indicator: the disable icon appears only for
                // MEMBER_STATE_DISABLE and the inactivated label only for
                // MEMBER_STATE_INACTIVATED, and any other state hides both.
                mDisableIv
                        .setVisibility(
                                memberData.getState() == MemberData.MEMBER_STATE_DISABLE ? View.VISIBLE
                                        : View.GONE);

                mInactivatedTv
                        .setVisibility(
                                memberData.getState() == MemberData.MEMBER_STATE_INACTIVATED ? View.VISIBLE
                                        : View.GONE);

                break;

            // 头部和尾部
            case 3: // header

                view = inflater
                        .inflate(R.layout.search_header, null);

                TextView headerTypeNameTv = (TextView) view
                        .findViewById(R.id.search_header_type_name);
                // Header and footer rows show whatever object.toString() returns, so a plain
                // String label is shown as is.
                headerTypeNameTv.setText(object.toString());
                headerTypeNameTv.setId(context
                        .getResources().getIdentifier(
                                "search_header_type_name_" + position, "id",
                                context.getPackageName()));

                break;
            case 4: // footer

                view = inflater
                        .inflate(R.layout.search_footer,
                                null);

                TextView footerMoreActionTv = (TextView) view
                        .findViewById(R.id.search_footer_more_action);

                footerMoreActionTv.setText(object.toString());

                footerMoreActionTv.setId(context
                        .getResources().getIdentifier("search_footer_more_action_" + position,
                                "id", context.getPackageName()));
                break;

            // Both views are found by R.id before their ids are replaced, so the lookups must stay
            // above the setId calls.
            case 5: // mount
                view = inflater
                        .inflate(R.layout.search_mount_item, null);
                TextView mountTextView = (TextView) view
                        .findViewById(R.id.search_mount_name_tv);
                ImageView mountImageView = (ImageView) view
                        .findViewById(R.id.search_mount_img_iv);
                MountInfo2 mountItem = (MountInfo2) object;
                AvatarLoader.getInstance().loadAvatar(context, mountItem,
                        mountImageView);

                mountTextView.setId(context.getResources().getIdentifier(
                        "search_mount_name_" + position, "id",
                        context.getPackageName()));
                mountImageView.setId(context.getResources().getIdentifier(
                        "search_mount_image_" + position, "id",
                        context.getPackageName()));

                // The row shows the mount's organisation name, with the keyword highlighted.
                String name = mountItem.getOrgName();
                mountTextView.setText(DateUtil.highlightKeyword(
                        context,
                        name,
                        keyword, R.color.color_0,
                        R.color.color_blue));


                break;
            case 7: // department
                view = inflater.inflate(R.layout.setting_normal_item, null);

                TextView departTextView = (TextView) view.findViewById(R.id.tv_department_content);
                // A null object is allowed here: the text keeps the layout's default, the id is
                // still replaced, and the root's tag becomes null.
                if (object != null) {
                    departTextView.setText(((GroupData) object).getName());
                }
                departTextView.setId(context.getResources().getIdentifier("ent_info_group_" + position,
                        "id", context.getPackageName()));
                break;
            case 8: // announcement
                view = inflater.inflate(R.layout.announcement_item, null);
                TextView entNameTextView = (TextView) view.findViewById(R.id.ent_notice_name_tv);
                TextView entNoticeCountTextView = (TextView) view.findViewById(R.id.ent_notice_count_tv);
                DialogData dialog = (DialogData) object;
                // The dialog's creator string is parsed as the enterprise id, so a non-numeric
                // value throws NumberFormatException; when no enterprise is found, the name text
                // is left unset.
                EnterpriseData enterpriseData = MountDataBaseManager.getInstance()
                        .getEnt(Integer.parseInt(dialog.getCreator()));
                if (enterpriseData != null) {
                    entNameTextView.setText(enterpriseData.getEntName());
                }
                entNoticeCountTextView.setText(dialog.getMemberCount() + "");

                // INVISIBLE, not GONE, hides a zero count while keeping its space in the layout.
                entNoticeCountTextView.setVisibility(dialog.getMemberCount() == 0 ? View.INVISIBLE
                        : View.VISIBLE);
                // These id names have no underscore before the position, so position 12 looks up
                // "ent_notice_name12".
                entNameTextView.setId(
                        context.getResources().getIdentifier("ent_notice_name" + position, "id",
                                context.getPackageName()));
                entNoticeCountTextView.setId(
                        context.getResources().getIdentifier("ent_notice_count" + position, "id",
                                context.getPackageName()));

                break;
            case 10: // library member role
                view = inflater.inflate(R.layout.lib_member_role_item, null);

                TextView roleTV = (TextView) view.findViewById(R.id.tv_lib_setting_role);
                TextView roleLookTV = (TextView) view.findViewById(R.id.tv_lib_setting_role_preview);
                TextView roleLoadTV = (TextView) view.findViewById(R.id.tv_lib_setting_role_download);
                TextView roleEditorTV = (TextView) view.findViewById(R.id.tv_lib_setting_role_editor);
                TextView roleDelTV = (TextView) view.findViewById(R.id.tv_lib_setting_role_del);
                TextView roleShareTV = (TextView) view.findViewById(R.id.tv_lib_setting_role_link);

                ImageView roleLookIV = (ImageView) view
                        .findViewById(R.id.iv_lib_setting_role_preview);
                ImageView roleLoadIV = (ImageView) view
                        .findViewById(R.id.iv_lib_setting_role_download);
                ImageView roleEditorIV = (ImageView) view
                        .findViewById(R.id.iv_lib_setting_role_editor);
                ImageView roleDelIV = (ImageView) view
                        .findViewById(R.id.iv_lib_setting_role_del);
                ImageView roleShareIV = (ImageView) view
                        .findViewById(R.id.iv_lib_setting_role_link);

                MemberData memberDataTemp = (MemberData) object;
                int entId = memberDataTemp.getEntId();
                // Here position is an index into the member's role list, not just an id suffix:
                // position 1 selects the second role id in getRoleArr(), and an index past its end
                // throws IndexOutOfBoundsException.
                int roleId = memberDataTemp.getRoleArr().get(position);
                ArrayList<EntRoleData> entRoleDatas = MountDataBaseManager.getInstance().getEntRoles(entId);

                // If no enterprise role matches the id, the name stays "" and the permission is a
                // freshly constructed FilePermission with its default flags.
                String roleName = "";
                FilePermission permission = new FilePermission();
                // The first role with a matching id wins; later duplicates are ignored.
                for (EntRoleData roleData : entRoleDatas) {
                    if (roleData.getId() == roleId) {
                        roleName = roleData.getName();
                        permission = roleData.getPropertyData();
                        break;
                    }
                }
                roleTV.setText(roleName);

                // Each of the five permissions follows the same rule: granted shows the label in
                // color_2 with its icon visible, denied shows color_9 with the icon removed from
                // layout.
                if (permission.canPreview()) {
                    roleLookTV.setTextColor(context.getResources().getColor(
                            R.color.color_2));
                    roleLookIV.setVisibility(View.VISIBLE);
                } else {
                    roleLookTV.setTextColor(context.getResources().getColor(
                            R.color.color_9));
                    roleLookIV.setVisibility(View.GONE);
                }
                if (permission.canDownload()) {
                    roleLoadTV.setTextColor(context.getResources().getColor(
                            R.color.color_2));
                    roleLoadIV.setVisibility(View.VISIBLE);
                } else {
                    roleLoadTV.setTextColor(context.getResources().getColor(
                            R.color.color_9));
                    roleLoadIV.setVisibility(View.GONE);
                }
                if (permission.canEdit()) {
                    roleEditorTV.setTextColor(context.getResources().getColor(
                            R.color.color_2));
                    roleEditorIV.setVisibility(View.VISIBLE);
                } else {
                    roleEditorTV.setTextColor(context.getResources().getColor(
                            R.color.color_9));
                    roleEditorIV.setVisibility(View.GONE);
                }
                if (permission.canDelete()) {
                    roleDelTV.setTextColor(context.getResources().getColor(
                            R.color.color_2));
                    roleDelIV.setVisibility(View.VISIBLE);
                } else {
                    roleDelTV.setTextColor(context.getResources().getColor(
                            R.color.color_9));
                    roleDelIV.setVisibility(View.GONE);
                }
                if (permission.canLink()) {
                    roleShareTV.setTextColor(context.getResources().getColor(
                            R.color.color_2));
                    roleShareIV.setVisibility(View.VISIBLE);
                } else {
                    roleShareTV.setTextColor(context.getResources().getColor(
                            R.color.color_9));
                    roleShareIV.setVisibility(View.GONE);
                }

                break;

            case 11: // attachment

                view = inflater.inflate(R.layout.file_attachment_item, null);

                TextView attachmentNameTV = (TextView) view.findViewById(R.id.file_name_tv);
                TextView attachmentSizeTV = (TextView) view.findViewById(R.id.filesize_tv);
                ImageView attachmentImgTV = (ImageView) view.findViewById(R.id.file_img_tv);
                DialogMessageFileData fData = (DialogMessageFileData) object;
                String filename = fData.getFilename();
                // getDir() == 1 marks a folder, which gets the folder icon and no size; design
                // files get their image through AvatarLoader, and other files get an icon chosen
                // by filename. This branch keeps the layout's original child ids.
                if (fData.getDir() == 1) {
                    attachmentImgTV.setImageResource(R.drawable.yk_ic_dir);
                    attachmentSizeTV.setText("");
                } else {
                    if (FileTypeUtils.isDesignFile(filename)) {

                        AvatarLoader.getInstance().loadAvatar(context,
                                fData, attachmentImgTV);
                    } else {
                        attachmentImgTV.setImageResource(
                                FileTypeUtils.getIconResId(context, filename));
                    }
                    attachmentSizeTV.setText(DateUtil.formatSize(
                            context, fData.getFileSize()));
                }

                attachmentNameTV.setText(filename);
                break;

            case 13: // contact department

                GroupData groupData = (GroupData) object;
                view = inflater.inflate(R.layout.yk_contact_search_group_item, null);
                TextView childTextView = (TextView) view.findViewById(R.id.yk_search_group_item_name_tv);
                TextView parentTextView = (TextView) view.findViewById(R.id.yk_search_group_item_desc_tv);
                ImageView avatarImageView = (ImageView) view.findViewById(R.id.yk_search_group_item_avatar_iv);
                // Every department row shows the same drawable avatar, loaded through Picasso.
                Picasso.with(context).load(R.drawable.department_head_icon).into(avatarImageView);
                avatarImageView.setId(
                        context.getResources().getIdentifier("yk_search_group_item_avatar_" + position, "id",
                                context.getPackageName()));
                childTextView.setText(DateUtil.highlightKeyword(
                        context,
                        groupData.getName(),
                        keyword, R.color.color_0,
                        R.color.color_blue));
                childTextView.setId(context.getResources().getIdentifier("yk_search_group_item_name_" + position, "id",
                        context.getPackageName()));
                // The count is inserted into the yk_contact_search_group_item_desc string resource
                // with String.format, so that string needs a placeholder matching an int.
                parentTextView.setText(String.format(context.getResources().getString(R.string.yk_contact_search_group_item_desc), groupData.getCount()));
                parentTextView.setId(context.getResources().getIdentifier("yk_search_group_item_desc_" + position, "id",
                        context.getPackageName()));
                break;

            default:
                break;
        }

        if (view != null) {

            // The bound object is kept as the root's tag, so a caller can read it back with
            // getTag(); for header and footer rows this is the label object.
            view.setTag(object);
        }

        return view;
    }

}
