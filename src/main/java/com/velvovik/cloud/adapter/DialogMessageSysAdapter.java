/*
 * Renders system messages in one shared row layout, turning parts on and off according to the
 * message act. Join and quit acts show only a tip line. Tutorial messages show a card with title,
 * cover icon, detail view and memo from the metadata. All other messages show their content, with
 * keywords highlighted for link dialogs and some acts. Taps on the card reach onClick, which looks
 * the message up by the position tag set on each bind.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.library.data.Avatar;
import com.velvovik.library.util.DateUtil;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;

/**
 * Chat item list adapter
 */
public class DialogMessageSysAdapter extends BaseMessageListAdapter implements View.OnClickListener {

    private OnItemActionListener messageListener;

    public DialogMessageSysAdapter(Context context, ArrayList<DialogMessageData> messageDataList, OnItemActionListener listener) {
        super(context, messageDataList, listener);

        this.messageListener = listener;
        this.items = messageDataList;
    }

    /**
     * Each branch sets the visibility of the views it relies on, since recycled rows may come from
     * a message with a different act.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SysMessageViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.yk_dialog_message_sys_item, null);

            holder = new SysMessageViewHolder();
            holder.dateView = (TextView) convertView.findViewById(R.id.dialog_message_sys_item_dateline_tv);
            holder.titleView = (EmojiconTextView) convertView.findViewById(R.id.dialog_message_sys_item_title_etv);
            holder.iconView = (ImageView) convertView.findViewById(R.id.dialog_message_sys_item_img_iv);

            holder.contentView = (EmojiconTextView) convertView.findViewById(R.id.dialog_message_sys_item_content_etv);

            holder.detailView = convertView.findViewById(R.id.dialog_message_sys_item_detail_tv);
            holder.tipView = (TextView) convertView.findViewById(R.id.dialog_message_sys_item_tip_tv);
            holder.containerView = convertView.findViewById(R.id.dialog_message_sys_item_ll);
            holder.containerView.setOnClickListener(DialogMessageSysAdapter.this);
            holder.containerView.setOnLongClickListener(longClickListener);

            convertView.setTag(holder);
        } else {
            holder = (SysMessageViewHolder) convertView.getTag();
        }

        // Read back in onClick to find the tapped message.
        holder.containerView.setTag(Integer.valueOf(position));

        DialogMessageData message = items.get(position);
        // Every system message is marked favorited, and its date line is always filled, unlike
        // normal chat rows.
        message.setFavorited(true);
        if (message.getAct().equals("quit_org")
                || message.getAct().equals("join_org")) {

            holder.containerView.setVisibility(View.GONE);
            holder.tipView.setVisibility(View.VISIBLE);
            holder.tipView.setText(message.getContent());


        } else if (message.getAct().equals("tutorial")) {

            holder.tipView.setVisibility(View.GONE);
            holder.containerView.setVisibility(View.VISIBLE);
            holder.titleView.setVisibility(View.VISIBLE);
            holder.iconView.setVisibility(View.VISIBLE);
            holder.detailView.setVisibility(View.VISIBLE);

            // Tutorial content uses a different text color than other messages, and the else
            // branch sets its own color back on recycled rows.
            holder.contentView.setTextColor(ContextCompat.getColor(context, R.color.color_9));

            holder.contentView.setText(message.getMetadata().getMemo());
            holder.titleView.setText(message.getMetadata().getBbsTitle());

            AvatarLoader.getInstance().loadAvatarByType(context, Avatar.AvatarType.SYS, message.getMetadata().getCover(), holder.iconView);

        } else {
            holder.tipView.setVisibility(View.GONE);
            holder.containerView.setVisibility(View.VISIBLE);
            holder.titleView.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.GONE);
            holder.detailView.setVisibility(View.GONE);

            holder.contentView.setTextColor(ContextCompat.getColor(context, R.color.color_2));


            // In dialogs whose id starts with "link:", the metadata full path and link URL are
            // highlighted inside the content. bbs_reply and service_overdue each highlight one
            // keyword taken from string resources.
            if (message.getDialogId().startsWith("link:")) {
                ArrayList<String> keywords = new ArrayList<String>();
                keywords.add(message.getMetadata().getFullPath());
                keywords.add(message.getMetadata().getLinkUrl());

                SpannableStringBuilder styled = DateUtil.highlightKeywords(context, message.getContent(),
                        keywords, R.color.color_2, R.color.normal_text_selected);
                holder.contentView.setText(styled);
            } else if (message.getAct().equals("bbs_reply")) {
                SpannableStringBuilder styled = DateUtil.highlightKeyword(context, message.getContent(),
                        context.getString(R.string.sys_message_bbs_reply_keyword), R.color.color_2, R.color.normal_text_selected);
                holder.contentView.setText(styled);
            } else if (message.getAct().equals("service_overdue")) {
                SpannableStringBuilder styled = DateUtil.highlightKeyword(context, message.getContent(),
                        context.getString(R.string.sys_message_service_overdue_keyword), R.color.color_2, R.color.normal_text_selected);
                holder.contentView.setText(styled);
            } else {
                holder.contentView.setText(message.getContent());
            }
        }

        holder.dateView.setText(DateUtil.formatDateline(message.getDateline(), context));

        return convertView;
    }

    static class SysMessageViewHolder {

        TextView dateView;
        EmojiconTextView titleView;

        ImageView iconView;
        EmojiconTextView contentView;
        View detailView;

        View containerView;
        TextView tipView;
    }

    /**
     * Fired only by the card container, whose tag holds the position set in getView.
     */
    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        messageListener.onMessageClick(items.get(position));
    }
}
