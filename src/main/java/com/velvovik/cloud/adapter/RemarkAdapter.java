/*
 * Holds a list of chat messages shown as remarks and builds one row per message with the author's
 * avatar, name, friendly time and text. setList replaces the list, prependList puts older messages
 * at the front and refreshes, and addItem appends one message. setList and addItem do not refresh,
 * so callers call notifyDataSetChanged after them.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.ChatMessage;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.library.util.DateUtil;

import java.util.ArrayList;

/**
 * The remarks on a file, oldest first: author, time and text.
 */
public class RemarkAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Never null, because the constructor and setList swap null for an empty list.
     */
    private ArrayList<ChatMessage> list;

    public RemarkAdapter(Context context, ArrayList<ChatMessage> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list != null ? list : new ArrayList<ChatMessage>();
    }

    public void setList(ArrayList<ChatMessage> list) {
        this.list = list != null ? list : new ArrayList<ChatMessage>();
    }

    /**
     * Older remarks go before the ones shown; the caller refreshes the list.
     */
    public void prependList(ArrayList<ChatMessage> older) {
        // The older batch keeps its own order at the front: [C, D] plus [A, B] gives [A, B, C, D].
        list.addAll(0, older);
        notifyDataSetChanged();
    }

    public void addItem(ChatMessage message) {
        list.add(message);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < list.size() ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it shifts when older remarks are prepended.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.remark_item, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.remark_item_avatar_iv);
            holder.name = (TextView) convertView.findViewById(R.id.remark_item_name_tv);
            holder.time = (TextView) convertView.findViewById(R.id.remark_item_time_tv);
            holder.content = (TextView) convertView.findViewById(R.id.remark_item_content_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ChatMessage message = list.get(position);
        holder.name.setText(message.getMemberName());
        // The dateline is in milliseconds and is formatted by DateUtil.formatFriendlyTime.
        holder.time.setText(DateUtil.formatFriendlyTime(message.getDatelineMs(), context));
        holder.content.setText(message.getMessage());
        // The message itself is the avatar source for the author's picture.
        AvatarLoader.getInstance().loadAvatar(context, message, holder.avatar);
        return convertView;
    }

    static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView time;
        TextView content;
    }
}
