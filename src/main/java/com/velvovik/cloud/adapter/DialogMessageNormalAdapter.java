/*
 * Renders a chat dialog's messages as list rows, choosing one of four layouts per message: text,
 * file, image or a one-line tip. getItemViewType classifies each message, and reuseIfSameType
 * rejects a recycled row whose root id belongs to another layout. getView then inflates or reuses
 * a row, decides whether to show a date header, calls the matching bind method, and places avatar,
 * name and bubble on the right for the user's own messages or on the left for others. Sender names
 * come from memberCache, which is loaded from ChatDataBaseManager at construction and merged again
 * by refreshMemberCache. Listeners find their message through position or sender-id tags that
 * getView resets on each bind of a non-tip row.
 */
package com.velvovik.cloud.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.activitys.MemberDetailActivity;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMember;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.DialogMessageFileData;
import com.velvovik.cloud.data.KeyedTask;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.OperationLogData;
import com.velvovik.cloud.data.Task;
import com.velvovik.cloud.fragmentitem.ChatMessageHandler;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.manager.DownloadManager;
import com.velvovik.cloud.helper2.ListAnimator;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;
import com.velvovik.library.views.MaskedImageView;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Chat item list adapter
 */
public class DialogMessageNormalAdapter extends BaseMessageListAdapter {

    private Context context2;
    private LayoutInflater inflater2;

    /**
     * Account user id; a message whose sender id equals it is drawn as the user's own, on the
     * right.
     */
    private int selfUserId;

    /**
     * Widest a bubble may be: 65% of the screen width in pixels, e.g. 702 on a 1080-pixel screen.
     * It caps the text width and the longer side of an image.
     */
    private int maxBubbleWidth;

    /**
     * Size the longer side of a small image is set to: 20% of the screen width, e.g. 216 on a
     * 1080-pixel screen.
     */
    private int minImageWidth;

    /**
     * Minimum width of a file name: the bubble width less 74 dp converted to pixels. The maximum
     * is 4 dp wider, so names stay within a narrow band.
     */
    private int fileNameMinWidth;

    private int fileNameMaxWidth;

    private String dialogId;
    /**
     * Members of this dialog keyed by member id. Each bind reads it for the sender name and
     * avatar, and the avatar long-click reads it for a mention name. It is filled at construction
     * and merged by refreshMemberCache, which locks on this object.
     */
    private final SparseArray<DialogMember> memberCache;
    private OnItemActionListener messageListener;
    private OnStringResultListener mentionListener;
    private ChatMessageHandler messageHandler;
    /**
     * Image rows register their chat container with this helper, and bindImageItem starts it for
     * messages with flag 4.
     */
    private ListAnimator uploadHelper;

    /**
     * All width limits are computed once here from the current screen width, so a later change in
     * width is not reflected until a new adapter is made.
     */
    public DialogMessageNormalAdapter(Context context, ArrayList<DialogMessageData> messageDataList, int selfUserId,
                                      String dialogId, OnItemActionListener listener, OnStringResultListener mentionListener, ChatMessageHandler messageHandler) {
        super(context, messageDataList, listener);
        this.context2 = context;
        this.inflater2 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = messageDataList;
        this.selfUserId = selfUserId;

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        maxBubbleWidth = (int) (screenWidth * 0.65);
        minImageWidth = (int) (screenWidth * 0.20);
        fileNameMinWidth = maxBubbleWidth - DateUtil.dipToPx(context, 74.0F);
        fileNameMaxWidth = fileNameMinWidth + DateUtil.dipToPx(context, 4.0F);
        this.dialogId = dialogId;
        memberCache = ChatDataBaseManager.getInstance().getDialogMembers(this.dialogId);
        this.messageListener = listener;
        this.mentionListener = mentionListener;
        this.messageHandler = messageHandler;
        uploadHelper = new ListAnimator(this);
    }

    @Override
    public int getCount() {
        // Zero when no list was given.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {

        // Returns null instead of throwing for an out-of-range position, after logging the error.
        if (items != null) {
            try {
                return items.get(position);
            } catch (IndexOutOfBoundsException e) {
                Logger.error("DialogMessageNormalListAdapter", e.getMessage());
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when messages are inserted or removed.
        return position;
    }

    /**
     * Binds one row in four steps: get or inflate a holder of the right layout, decide the date
     * header, call the per-type bind method, then for non-tip rows set tags, sender name, avatar,
     * status icons and left or right placement.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        NormalMessageViewHolder holder;
        DialogMessageData message = items.get(position);
        int type = getItemViewType(position);

        // A recycled row is used only if its root id matches the layout this type needs; otherwise
        // a fresh row is inflated.
        View reuse = reuseIfSameType(convertView, type, message);
        if (reuse == null) {
            holder = new NormalMessageViewHolder();

            // Each case fills only the holder fields its layout has. Fields of other types stay
            // null, which is why later code checks the type before touching them.
            switch (type) {
                case 0: // text
                    convertView = inflater2.inflate(R.layout.yk_dialog_message_normal_text_item, null);
                    holder.textContent = (EmojiconTextView) convertView.findViewById(R.id.dialog_message_normal_item_content_etv);
                    holder.textContent.setMaxWidth(maxBubbleWidth);
                    holder.textContent.setOnLongClickListener(longClickListener);
                    break;

                case 1: // file
                    convertView = inflater2.inflate(R.layout.yk_dialog_message_normal_file_item, null);
                    holder.fileIcon = (ImageView) convertView.findViewById(R.id.dialog_message_normal_item_file_img_iv);
                    holder.fileNameView = (TextView) convertView.findViewById(R.id.dialog_message_normal_item_file_name_tv);
                    holder.fileNameView.setMinWidth(fileNameMinWidth);
                    holder.fileNameView.setMaxWidth(fileNameMaxWidth);
                    holder.fileSizeView = (TextView) convertView.findViewById(R.id.dialog_message_normal_item_file_filesize_tv);
                    break;

                case 2: // image
                    // Image rows have separate layouts for own and others' messages, chosen by
                    // sender id alone.
                    if (isSelfMessage(message)) {
                        convertView = inflater2.inflate(R.layout.yk_dialog_message_to_normal_img_item, null);
                        holder.photoView = (MaskedImageView) convertView.findViewById(R.id.dialog_message_to_normal_item_photo_iv);
                    } else {
                        convertView = inflater2.inflate(R.layout.yk_dialog_message_from_normal_img_item, null);
                        holder.photoView = (MaskedImageView) convertView.findViewById(R.id.dialog_message_from_normal_item_photo_iv);
                    }
                    holder.photoProgressBar = (ProgressBar) convertView.findViewById(R.id.dialog_message_normal_item_photo_upload_pb);
                    uploadHelper.register(convertView.findViewById(R.id.chat_rl), R.id.dialog_message_normal_item_photo_upload_pb, 0, 0);
                    break;

                case 3: // tip
                    convertView = inflater2.inflate(R.layout.yk_dialog_message_normal_tip_item, null);
                    holder.tipView = (TextView) convertView.findViewById(R.id.dialog_message_normal_item_tip_tv);
                    break;
            }

            // Every layout has a date view, tip rows included; the remaining views exist only in
            // the non-tip layouts.
            holder.dateView = (TextView) convertView.findViewById(R.id.dialog_message_normal_item_dateline_tv);
            if(type != 3){
                holder.textContainer = (RelativeLayout) convertView.findViewById(R.id.dialog_message_normal_item_text_rl);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.dialog_message_normal_item_progress_pb);
                holder.avatarView = (ImageView) convertView.findViewById(R.id.dialog_message_normal_item_avatar_iv);
                holder.failIcon = (ImageView) convertView.findViewById(R.id.dialog_message_normal_item_fail_iv);
                holder.chatContainer = (RelativeLayout) convertView.findViewById(R.id.chat_rl);
                holder.contentContainer = (LinearLayout) convertView.findViewById(R.id.dialog_message_normal_item_content_ll);
                holder.senderNameView = (TextView) convertView.findViewById(R.id.dialog_message_normal_item_sender_name_tv);

                // Listeners are attached once per inflated row; they find their message through
                // tags that are reset on every bind below.
                holder.avatarView.setOnClickListener(avatarClickListener);
                holder.avatarView.setOnLongClickListener(avatarLongClickListener);
                holder.failIcon.setOnClickListener(resendClickListener);
                // Image rows take clicks on the photo itself, other types on the whole content
                // container.
                if (type == 2) {
                    holder.photoView.setOnClickListener(contentClickListener);
                    holder.photoView.setLongClickable(true);
                    holder.photoView.setOnLongClickListener(longClickListener);
                } else {
                    holder.contentContainer.setOnClickListener(contentClickListener);
                    holder.contentContainer.setLongClickable(true);
                    holder.contentContainer.setOnLongClickListener(longClickListener);
                }
            }
            convertView.setTag(holder);

        } else {
            // The holder was stored as the row's tag when it was inflated.
            holder = (NormalMessageViewHolder) convertView.getTag();
        }

        // The favorited flag here decides whether a date header is shown. The first row always
        // gets one; later rows get one when more than 60000 ms passed since the previous message,
        // e.g. datelines 1,000,000 then 1,070,000 give 70,000 and show the date. Once true, the
        // flag is never cleared here.
        if (position == 0) {
            message.setFavorited(true);
        } else {
            long currentDataLong = message.getDateline();
            long lastDataLong = items.get(position - 1).getDateline();
            if (!message.getFavorited()) {
                message.setFavorited(currentDataLong - lastDataLong > 60000L);
            }
        }

        if (message.getFavorited()) {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(DateUtil.formatDateline(message.getDateline(), context2));
        } else {
            holder.dateView.setVisibility(View.GONE);
        }

        // Fills the content views of the row's own type.
        switch (type) {
            case 0:
                bindTextItem(holder, message, position);
                break;
            case 1:
                bindFileItem(holder, message);
                break;
            case 2:
                bindImageItem(holder, message);
                break;
            case 3:
                bindTipItem(holder, message);
                break;
        }


        // Tip rows carry no avatar, name, status icons or listeners, so everything that follows is
        // skipped for them.
        if(type != 3) {
            // Position tags let the click, long-click and resend listeners find the message when
            // tapped.
            holder.chatContainer.setTag(Integer.valueOf(position));
            if (type == 2) {
                holder.photoView.setTag(Integer.valueOf(position));
            } else {
                holder.contentContainer.setTag(Integer.valueOf(position));
            }

            // The name comes from the cached member; when that is absent or empty, it falls back
            // to the sender name in the message metadata. An uncached sender still gets a bare
            // DialogMember carrying only the id, which is what loadAvatar receives.
            String senderName = "";
            DialogMember member = memberCache.get(message.getSenderId());
            if (member != null) {
                senderName = member.getName();
            } else {
                member = new DialogMember();
                member.setMemberId(message.getSenderId());
            }
            if (TextUtils.isEmpty(senderName)) {
                OperationLogData log = message.getMetadata();
                if (log != null) {
                    senderName = log.getSenderName();
                }
            }

            AvatarLoader.getInstance().loadAvatar(context2, member, holder.avatarView);
            // The avatar tag is the sender id, not the position; the avatar click and long-click
            // listeners read it as a member id.
            holder.avatarView.setTag(Integer.valueOf(message.getSenderId()));

            holder.senderNameView.setText(senderName);
            // Flag 2 shows the sending spinner and flag 3 shows the failure icon, which leads to
            // the resend dialog; other flags hide both.
            holder.progressBar.setVisibility(message.getFlags() == 2 ? View.VISIBLE : View.GONE);
            holder.failIcon.setVisibility(message.getFlags() == 3 ? View.VISIBLE : View.GONE);
            holder.failIcon.setTag(Integer.valueOf(position));


            int senderId = message.getSenderId();

            // Own messages need a nonzero sender id equal to selfUserId and an act other than
            // notice. Each side removes the opposite rule (addRule with 0) before adding its own,
            // because recycled rows may still carry the other side's rules.
            if (senderId != 0 && !message.getAct().equals("notice") && senderId == selfUserId) {//is self speaking

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.avatarView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                holder.avatarView.setLayoutParams(layoutParams);

                RelativeLayout.LayoutParams textContainerParams = (RelativeLayout.LayoutParams) holder.textContainer.getLayoutParams();
                textContainerParams.addRule(RelativeLayout.RIGHT_OF, 0);
                textContainerParams.addRule(RelativeLayout.LEFT_OF, R.id.dialog_message_normal_item_avatar_iv);
                holder.textContainer.setLayoutParams(textContainerParams);

                // Image rows keep their own background; only other types get the outgoing bubble
                // drawable.
                if (type != 2) {
                    holder.contentContainer.setBackgroundResource(R.drawable.yk_dialog_message_chatto_content_selector);
                }

                holder.senderNameView.setGravity(Gravity.RIGHT);

                RelativeLayout.LayoutParams senderNameParams = (RelativeLayout.LayoutParams) holder.senderNameView.getLayoutParams();
                senderNameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                senderNameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                RelativeLayout.LayoutParams contentContainerParams = (RelativeLayout.LayoutParams) holder.contentContainer.getLayoutParams();
                contentContainerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                contentContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            } else {
                // Messages placed on the left never show the sending spinner, whatever their flag.
                holder.progressBar.setVisibility(View.GONE);

                RelativeLayout.LayoutParams avatarParams = (RelativeLayout.LayoutParams) holder.avatarView.getLayoutParams();
                avatarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                avatarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                holder.avatarView.setLayoutParams(avatarParams);

                RelativeLayout.LayoutParams textContainerParams = (RelativeLayout.LayoutParams) holder.textContainer.getLayoutParams();
                textContainerParams.addRule(RelativeLayout.LEFT_OF, 0);
                textContainerParams.addRule(RelativeLayout.RIGHT_OF, R.id.dialog_message_normal_item_avatar_iv);
                holder.textContainer.setLayoutParams(textContainerParams);

                if (type != 2) {
                    holder.contentContainer.setBackgroundResource(R.drawable.yk_dialog_message_chatfrom_content_selector);
                }

                holder.senderNameView.setGravity(Gravity.LEFT);
                holder.senderNameView.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams senderNameParams = (RelativeLayout.LayoutParams) holder.senderNameView.getLayoutParams();
                senderNameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                senderNameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                RelativeLayout.LayoutParams contentContainerParams = (RelativeLayout.LayoutParams) holder.contentContainer.getLayoutParams();
                contentContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                contentContainerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
        }

        return convertView;
    }

    /**
     * A single file shows its own name and icon: a folder gets the folder icon and no size, a
     * design file gets a loaded thumbnail, and any other file gets an icon chosen by name plus its
     * formatted size. getItemViewType sends only non-empty file lists here, so the else branch
     * means two or more files: a fixed icon, at most 20 characters of joined names, and the count
     * string.
     */
    private void bindFileItem(NormalMessageViewHolder holder, DialogMessageData message) {
        String fileNameStr;
        if (message.getFiles().size() == 1) {//1 file
            DialogMessageFileData file = message.getFiles().get(0);
            fileNameStr = file.getFilename();

            if (file.getDir() == 1) {
                holder.fileIcon.setImageResource(R.drawable.yk_ic_send_folder);
                holder.fileSizeView.setText("");
            } else {
                if (FileTypeUtils.isDesignFile(fileNameStr)) {
                    AvatarLoader.getInstance().loadAvatar(context2, file, holder.fileIcon);
                } else {
                    holder.fileIcon.setImageResource(FileTypeUtils.getIconResId(context2, fileNameStr));
                }
                holder.fileSizeView.setText(DateUtil.formatFileSize(context2, file.getFileSize()));
            }

            holder.fileNameView.setText(fileNameStr);
        } else {

            holder.fileIcon.setImageResource(R.drawable.ic_xls);
            fileNameStr = summarizeFileNames(message.getFiles());
            holder.fileNameView.setText(fileNameStr);
            String fileCountStr = String.format(context2.getString(R.string.file_count_in_total_format), "" + message.getFiles().size());
            holder.fileSizeView.setText(fileCountStr);
        }
    }

    /**
     * The text view's tag is set to the position for the long-click listener attached at
     * inflation. Member names in the message are highlighted in two colors; without any names, the
     * raw content is set. replaceUrlSpans runs in both cases, and empty content hides the view.
     */
    private void bindTextItem(NormalMessageViewHolder holder, DialogMessageData message, int position) {
        holder.textContent.setTag(position);
        ArrayList<String> mentionList = message.getMemberNames();
        if (mentionList.size() > 0) {
            SpannableStringBuilder styled = DateUtil.highlightKeywords(context2, message.getContent(), mentionList, R.color.color_2, R.color.color_blue);
            holder.textContent.setText(styled);
        } else {
            holder.textContent.setText(message.getContent());
        }
        replaceUrlSpans(holder.textContent);
        if (TextUtils.isEmpty(message.getContent())) {
            holder.textContent.setVisibility(View.GONE);
        } else {
            holder.textContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sizes the photo from the metadata dimensions, then loads it with Picasso at that size. The
     * source is the temp cache while an upload is in progress (flag 4); otherwise it is a
     * non-empty cached file if one exists, else the image URL.
     */
    private void bindImageItem(NormalMessageViewHolder holder, DialogMessageData message) {
        int headImageHeight = message.getMetadata().getImgHeight();
        int headImageWidth = message.getMetadata().getImgWidth();
        // A missing dimension counts as 500 pixels on that side.
        if (headImageHeight == 0) {
            headImageHeight = 500;// default size when the image size is unknown
        }
        if (headImageWidth == 0) {
            headImageWidth = 500;
        }
        // Scaling keeps the aspect ratio and uses integer division. If both sides are below
        // maxBubbleWidth, the image is left alone unless a side is at most minImageWidth, in which
        // case the longer side is set to minImageWidth: with 216, width 100 and height 50 become
        // 216 by 108. Otherwise the longer side is set to maxBubbleWidth: with 702, width 2000 and
        // height 1000 become 702 by 351.
        if (headImageHeight < maxBubbleWidth
                && headImageWidth < maxBubbleWidth) {
            if (!(headImageHeight > minImageWidth && headImageWidth > minImageWidth)) {
                if (headImageHeight < headImageWidth) {
                    headImageHeight = headImageHeight * minImageWidth
                            / headImageWidth;
                    headImageWidth = minImageWidth;
                } else {
                    headImageWidth = headImageWidth * minImageWidth
                            / headImageHeight;
                    headImageHeight = minImageWidth;
                }
            }
        } else {
            if (headImageHeight < headImageWidth) {
                headImageHeight = headImageHeight * maxBubbleWidth / headImageWidth;
                headImageWidth = maxBubbleWidth;
            } else {
                headImageWidth = headImageWidth * maxBubbleWidth / headImageHeight;
                headImageHeight = maxBubbleWidth;
            }
        }
        // The minimum size reserves the scaled area before the image arrives.
        holder.photoView.setMinimumHeight(headImageHeight);
        holder.photoView.setMinimumWidth(headImageWidth);

        // The upload bar is tagged with a KeyedTask built from the dialog id, file hash and upload
        // task type. It is rebuilt on each bind because the holder is reused across messages.
        holder.photoProgressBar.setTag(new KeyedTask(message.getDialogId(), message.getMetadata().getFileHash(), Task.TaskType.UPLOAD_DIALOG_MESSAGE));


        // Flag 4 marks an image still uploading, as set by the resend listener. The local copy in
        // the temp cache, located by file hash, is shown, the upload animation is started and the
        // bar is made visible.
        if (message.getFlags() == 4) {
            String cachePath = AppSettings.getTempCacheDir(message.getMetadata().getFileHash());
            if (headImageWidth > 0 && headImageHeight > 0) {
                com.squareup.picasso.Picasso.with(context2).load(new File(cachePath)).resize(headImageWidth, headImageHeight).into(holder.photoView);
            }
            uploadHelper.start(holder.chatContainer);
            holder.photoProgressBar.setVisibility(View.VISIBLE);

        } else {
            holder.photoProgressBar.setVisibility(View.GONE);
            if (headImageWidth > 0 && headImageHeight > 0) {
                String hash = message.getMetadata().getFileHash();
                if (!TextUtils.isEmpty(hash)) {
                    String cachePath = AppSettings.getTempCacheDir(hash);
                    File cacheFile = new File(cachePath);
                    // Only an existing, non-empty cached file is used; the early return skips the
                    // network load.
                    if (cacheFile.exists() && cacheFile.length() > 0) {
                        com.squareup.picasso.Picasso.with(context2).load(cacheFile).resize(headImageWidth, headImageHeight).into(holder.photoView);
                        return;
                    }
                }

                com.squareup.picasso.Picasso.with(context2).load(message.getImageUrl()).resize(headImageWidth, headImageHeight).into(holder.photoView);
            }
        }
    }

    /**
     * Tip rows show the message content only.
     */
    private void bindTipItem(NormalMessageViewHolder holder, DialogMessageData message) {
        holder.tipView.setText(message.getContent());
    }

    /**
     * Returns the recycled view only when its root id matches the layout this type and sender
     * need; otherwise it returns null so getView inflates a new row. Image rows check the own or
     * others' image layout separately, since both share type 2.
     */
    private View reuseIfSameType(View convertView, int type, DialogMessageData message) {

        if (convertView != null) {
            switch (type) {
                case 0:
                    if (convertView.getId() != R.id.dialog_message_normal_text_item) {
                        convertView = null;
                    }
                    break;

                case 2:
                    if (isSelfMessage(message)) {
                        if (convertView.getId() != R.id.dialog_message_to_normal_img_item) {
                            convertView = null;
                        }
                    } else {
                        if (convertView.getId() != R.id.dialog_message_from_normal_img_item) {
                            convertView = null;
                        }
                    }
                    break;

                case 1:
                    if (convertView.getId() != R.id.dialog_message_normal_file_item) {
                        convertView = null;
                    }
                    break;

                case 3:
                    if (convertView.getId() != R.id.dialog_message_normal_tip_item) {
                        convertView = null;
                    }
                    break;
            }
        }

        return convertView;
    }

    /**
     * Compares the sender id only; used to pick the image layout.
     */
    private boolean isSelfMessage(DialogMessageData message) {
        return message.getSenderId() == selfUserId;
    }

    /**
     * Reads the row position from the tag set in getView and hands that message to the item
     * listener.
     */
    public View.OnClickListener contentClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            if (DialogMessageNormalAdapter.this.contentClickListener != null) {
                messageListener.onMessageClick(items.get(position));
            }
        }
    };

    /**
     * Asks for confirmation, then retries a failed message. Non-image messages go back to flag 2
     * and through messageHandler.resendMessage; image messages go to flag 4 and through
     * DownloadManager.resendUpload with the dialog id and file hash. notifyDataSetChanged rebinds
     * the rows so the spinner or upload animation appears.
     */
    public View.OnClickListener resendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            final DialogMessageData message = items.get(position);

            DialogHelper builder = DialogHelper.build(context2);

            builder.setTitle(context2.getString(R.string.tip)).setMessage(context2.getString(R.string.tip_resend));
            builder.setOnPositiveListener(new DialogHelper.OnDialogActionListener() {

                @Override
                public void onClick(DialogInterface dialog) {
                    if (!message.getHasImage()) {
                        message.setFlags(2);

                        messageHandler.resendMessage(message);

                        notifyDataSetChanged();
                    } else {
                        message.setFlags(4);
                        DownloadManager.getInstance().resendUpload(context2, message.getDialogId(), message.getMetadata().getFileHash());

                        notifyDataSetChanged();
                    }
                }
            }).setOnNegativeListener(null).create().show();
        }
    };

    /**
     * Opens the member detail screen for the sender id held in the avatar tag; id 0 does nothing.
     * The member and dialog are read from ChatDataBaseManager rather than memberCache and put into
     * the intent with the dialog's enterprise id and dialog id. The context must be an Activity,
     * because the screen is started for a result with request code 1216.
     */
    private View.OnClickListener avatarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int memberId = (Integer) v.getTag();
            if (memberId == 0) {
                return;
            }

            Intent intent = new Intent(context2, MemberDetailActivity.class);
            DialogData currentDialog = ChatDataBaseManager.getInstance().getDialogById(dialogId);
            DialogMember member = ChatDataBaseManager.getInstance().getDialogMember(dialogId, memberId);

            MemberData data = new MemberData();
            data.setEntId(member.getEntId());
            data.setMemberId(memberId);
            data.setName(member.getName());
            data.setMountId(currentDialog.getFileType());

            intent.putExtra("member_data", data);
            intent.putExtra("ent_id", currentDialog.getEntId());
            intent.putExtra("dialogId", currentDialog.getDialogId());
            intent.putExtra("member_detail_view_from_dialog", true);

            ((Activity) context2).startActivityForResult(intent, 1216);
        }
    };

    /**
     * Passes the cached member's name to mentionListener; an uncached member does nothing.
     * Returning true consumes the long press in both cases, so it does not also fire a click.
     */
    private View.OnLongClickListener avatarLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            int memberId = (Integer) v.getTag();
            DialogMember member = memberCache.get(memberId);
            if (member != null) {
                mentionListener.onResult(member.getName());
            }
            return true;
        }
    };

    /**
     * Joins file names without a separator, stopping once the text passes 20 characters, then cuts
     * it to 20. For example, "report.pdf" plus "notes.txt" gives 19 characters; adding "a.doc"
     * gives 24, so the loop breaks and the result is "report.pdfnotes.txta".
     */
    private String summarizeFileNames(ArrayList<DialogMessageFileData> files) {
        int selectedLength = 20;
        String result = "";
        int listSize = Math.min(files.size(), selectedLength);
        for (int i = 0; i < listSize; ++i) {
            result += files.get(i).getFilename();
            if (result.length() > selectedLength) {
                break;
            }
        }

        if (result.length() > selectedLength) {

            result = result.substring(0, selectedLength);
        }

        return result;
    }

    /**
     * Views of one row; which fields are set depends on the layout inflated for the row's type.
     */
    static class NormalMessageViewHolder {

        ImageView avatarView;//avatar image user

        RelativeLayout chatContainer;

        EmojiconTextView textContent;//the text content

        RelativeLayout textContainer;

        ProgressBar progressBar;//progressbar, showed when sending message

        TextView senderNameView;//sender user name

        TextView dateView;//date of the message given

        LinearLayout contentContainer;

        /**
         * Shown for flag 3; tapping it opens the resend dialog.
         */
        ImageView failIcon;

        // File part
        TextView fileNameView;
        TextView fileSizeView;
        ImageView fileIcon;

        // Image part
        MaskedImageView photoView;
        ProgressBar photoProgressBar;

        TextView tipView;
    }

    /**
     * The order of checks decides overlaps: an image flag wins over everything, the two
     * member-leaving acts give tip rows, a non-empty file list gives file rows, and everything
     * else is text. The values 0 to 3 must stay below getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        DialogMessageData message = items.get(position);
        if (message.getHasImage()) {
            return 2;
        } else if (message.getAct().equals("message_ent_member_disable")
                || message.getAct().equals("message_ent_member_quit")) {
            return 3;
        } else if (message.getFiles() != null && message.getFiles().size() > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Merges the current member list from the database into the cache under its lock. New and
     * changed members are put in; members missing from the new list stay in the cache.
     */
    public void refreshMemberCache() {
        synchronized (memberCache) {
            SparseArray<DialogMember> members = ChatDataBaseManager.getInstance().getDialogMembers(this.dialogId);
            for (int i = 0; i < members.size(); ++i) {
                int key = members.keyAt(i);
                DialogMember value = members.get(key);
                memberCache.put(key, value);
            }
        }
    }

    /**
     * Removes the message by equality from the shared list; it does not notify the list view
     * itself.
     */
    public void removeMessage(DialogMessageData message) {
        if (items != null) {
            items.remove(message);
        }
    }

}
