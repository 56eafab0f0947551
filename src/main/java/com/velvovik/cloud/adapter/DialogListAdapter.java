/*
 * Lists DialogData entries as rows showing the dialog name, the last message, a relative time and
 * an avatar loaded through AvatarLoader. Rows are recycled through a ViewHolder stored as the
 * view's tag. The unread count badges and the no-disturb flag of the shared row layout are hidden
 * once, when a row is inflated, and stay hidden because binding never shows them again.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.library.util.DateUtil;

import java.util.ArrayList;

/**
 * The dialogs a message can be sent to: avatar, name, last message and its time.
 */
public class DialogListAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * A null list becomes an empty one, so getCount and getView never see null. A non-null list is
     * held as given, so the caller's later changes show after notifyDataSetChanged.
     */
    private final ArrayList<DialogData> dialogs;

    public DialogListAdapter(Context context, ArrayList<DialogData> dialogs) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.dialogs = dialogs != null ? dialogs : new ArrayList<DialogData>();
    }

    @Override
    public int getCount() {
        return dialogs.size();
    }

    @Override
    public DialogData getItem(int position) {
        return dialogs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.message_dialog_single_item, parent, false);
            holder = new ViewHolder();
            holder.image = convertView.findViewById(R.id.message_dialog_img_iv);
            holder.title = (TextView) convertView.findViewById(R.id.message_dialog_title_tv);
            holder.lastMessage = (TextView) convertView.findViewById(R.id.message_dialog_last_message_tv);
            holder.dateline = (TextView) convertView.findViewById(R.id.message_dialog_dateline_tv);
            // INVISIBLE keeps a view's space in the row while GONE removes it. The red count and
            // the no-disturb flag keep their space; the gray count does not.
            convertView.findViewById(R.id.message_dialog_red_message_count_tv).setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.message_dialog_gray_message_count_tv).setVisibility(View.GONE);
            convertView.findViewById(R.id.message_dialog_no_disturb_flag_iv).setVisibility(View.INVISIBLE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DialogData dialog = dialogs.get(position);
        holder.title.setText(dialog.getDialogName());
        holder.lastMessage.setText(dialog.getLastMessage());
        // A dateline of 0 shows empty text rather than a formatted time, which also clears text
        // left by a recycled row.
        holder.dateline.setText(dialog.getDateline() == 0 ? "" : DateUtil.formatFriendlyTime(dialog.getDateline(), context));
        // The avatar is requested on every bind so that a recycled row is given this dialog's
        // avatar.
        AvatarLoader.getInstance().loadAvatar(context, dialog, holder.image);
        return convertView;
    }

    static class ViewHolder {
        View image;
        TextView title;
        TextView lastMessage;
        TextView dateline;
    }
}
