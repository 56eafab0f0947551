/*
 * Shows a group's announcement messages in a list, oldest first, with one row per notice giving
 * title, author, time, audience and any attached files. The constructor and setNotices both sort
 * the supplied list in place with NoticeComparator, so the positions used by getCount, getItem and
 * getView follow that order. For each row, getView reads the notice's metadata to choose between a
 * plain notice and one in state "1". It looks up the enterprise from the group's creator id to
 * name the audience, then fills a recycled NoticeViewHolder.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMember;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.DialogMessageFileData;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.OperationLogData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.ContactCache;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AnnouncementAdapter extends CacheItemAdapter {

    private LayoutInflater inflater;
    /**
     * Its creator string is parsed as the enterprise id, and its dialog id is passed to createItem
     * for every row.
     */
    private DialogData group;
    private ArrayList<DialogMessageData> notices;
    private Context context;

    public AnnouncementAdapter(Context context, ArrayList<DialogMessageData> notices, DialogData group) {
        super();

        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.notices = notices;
        sortNotices();
        this.group = group;
    }

    /**
     * Replaces the list and sorts it; this method does not call notifyDataSetChanged, so callers
     * must refresh the view themselves.
     */
    public void setNotices(ArrayList<DialogMessageData> notices) {
        this.notices = notices;
        sortNotices();
    }

    /**
     * Collections.sort reorders the given list itself, and the field holds the caller's list by
     * reference, so the caller sees the new order too.
     */
    private void sortNotices() {
        Collections.sort(this.notices, new NoticeComparator());
    }

    @Override
    public int getCount() {
        return this.notices.size();
    }

    @Override
    public Object getItem(int arg0) {
        return this.notices.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NoticeViewHolder holder;
        // Child views are looked up once, when a row is first inflated; recycled rows get them
        // back from the holder stored in the tag.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.ent_announcement_item, null);

            holder = new NoticeViewHolder();

            holder.unreadView = (TextView) convertView.findViewById(R.id.ent_notice_unread_tv);
            holder.titleView = (TextView) convertView.findViewById(R.id.ent_notice_title_tv);
            holder.editorView = (TextView) convertView.findViewById(R.id.ent_notice_editor_tv);
            holder.datelineView = (TextView) convertView.findViewById(R.id.ent_notice_dateline_tv);
            holder.rangeView = (TextView) convertView.findViewById(R.id.ent_notice_range_tv);
            holder.fileIconView = (ImageView) convertView.findViewById(R.id.ent_notice_file_img_tv);
            holder.fileNameView = (TextView) convertView.findViewById(R.id.ent_notice_file_name_tv);
            holder.fileSizeView = (TextView) convertView.findViewById(R.id.ent_notice_filesize_tv);
            holder.fileLayout = (RelativeLayout) convertView.findViewById(R.id.ent_notice_file_rl);
            holder.previewLayout = (LinearLayout) convertView.findViewById(R.id.ent_notice_preview_ll);
            holder.timerView = (TextView) convertView.findViewById(R.id.ent_notice_timer_tv);
            holder.actionView = (TextView) convertView.findViewById(R.id.ent_notice_action_tv);
            holder.itemLayout = (LinearLayout)convertView.findViewById(R.id.ent_notice_item_ll);

            convertView.setTag(holder);
        } else {
            holder = (NoticeViewHolder) convertView.getTag();
        }

        // Every branch below sets each visibility, text and background it touches, so a recycled
        // row never keeps the look of the notice it showed before.
        DialogMessageData notice = this.notices.get(position);
        // The creator string is parsed with Integer.parseInt, so a non-numeric value throws
        // NumberFormatException.
        int entId = Integer.parseInt(group.getCreator());
        EnterpriseData ent = MountDataBaseManager.getInstance().getEnt(entId);
        DialogMember dialogMember = createItem(group.getDialogId(), notice.getSenderId(), notice);
        OperationLogData operationLog = notice.getMetadata();
        // In state "1" the row depends on who is viewing: other members get the preview and timer
        // hidden and the message dateline, while the sender gets the editable form in the else
        // branch.
        if(operationLog.getStateLabel().equals("1")){
            if(CloudApi.getInstance().getMemberId()!=notice.getSenderId()){
                holder.previewLayout.setVisibility(View.GONE);
                holder.timerView.setVisibility(View.GONE);
                holder.actionView.setText(context.getResources().getString(R.string.ent_notice_view_details));
                holder.itemLayout.setBackgroundResource(R.drawable.yk_dialog_message_sys_item_bg);
                holder.datelineView.setText(DateUtil.formatDate(notice.getDateline(), "yyyy/MM/dd HH:mm", context));
            }else {
                // The sender sees the metadata time, parsed from a string to a long, instead of
                // the message dateline, both in the timer sentence and in the dateline view.
                String timeStr = DateUtil.formatDate(Long.parseLong(operationLog.getTime()), "yyyy/MM/dd HH:mm", context);
                holder.previewLayout.setVisibility(View.VISIBLE);
                holder.timerView.setVisibility(View.VISIBLE);
                String time=String.format(context.getResources().getString(R.string.ent_notice_timer_text),timeStr);
                // highlightText is given the full sentence and the timeStr inside it, plus two
                // colour resources, so the time stands out within the timer text.
                SpannableStringBuilder spannableStringBuilder = DateUtil.highlightText(context,time,timeStr, R.color.color_9,R.color.normal_text_selected);
                holder.timerView.setText(spannableStringBuilder);
                holder.actionView.setText(context.getResources().getString(R.string.ent_notice_modify));
                holder.itemLayout.setBackgroundResource(R.drawable.ent_announcement_timer_item_bg);
                holder.datelineView.setText(timeStr);
            }
        }else {
            // Any state other than "1": preview shown, timer hidden, message dateline shown, with
            // the ordinary system item background.
            holder.previewLayout.setVisibility(View.VISIBLE);
            holder.timerView.setVisibility(View.GONE);
            holder.actionView.setText(context.getResources().getString(R.string.ent_notice_view_details));
            holder.itemLayout.setBackgroundResource(R.drawable.yk_dialog_message_sys_item_bg);
            holder.datelineView.setText(DateUtil.formatDate(notice.getDateline(), "yyyy/MM/dd HH:mm", context));
        }

        // A null or empty scope list names the whole enterprise through its name; otherwise group
        // names are joined with a full-width comma, e.g. ids [3, 7] naming Sales and Ops give
        // "Sales，Ops".
        ArrayList<Integer> scopeIds = operationLog.getScopeIds();

        String scopeNames = "";
        if (scopeIds != null) {
            if (scopeIds.size() > 0) {
                for (int i = 0; i < scopeIds.size(); i++) {
                    int id = scopeIds.get(i);
                    // Each group is looked up by id within this enterprise in ContactCache.
                    GroupData groupData = ContactCache.getInstance().getGroupById(id, entId);
                    if (i == scopeIds.size() - 1) {
                        scopeNames += groupData.getName();
                    } else {
                        scopeNames += groupData.getName() + "，";
                    }
                }
            } else {
                scopeNames = String.format(context.getString(R.string.ent_notice_scope_name), ent.getEntName());
            }
        } else {
            scopeNames = String.format(context.getString(R.string.ent_notice_scope_name), ent.getEntName());
        }

        // A flags value of 1 hides the unread marker; any other value shows it.
        holder.unreadView.setVisibility(notice.getFlags() == 1 ? View.GONE : View.VISIBLE);
        holder.titleView.setText(operationLog.getTitle());
        holder.rangeView.setText(String.format(context.getString(R.string.ent_notice_scope_text), scopeNames));
        holder.editorView.setText(dialogMember.getName());

        // A null or empty file list hides the whole attachment area.
        if (notice.getFiles() != null && notice.getFiles().size() > 0) {
            holder.fileLayout.setVisibility(View.VISIBLE);

            // A single file shows its own icon, name and size; several files share one fixed icon
            // and show joined names plus a count.
            if (notice.getFiles().size() == 1) {
                DialogMessageFileData fileData = notice.getFiles().get(0);
                String fileName = fileData.getFilename();

                // dir == 1 marks a folder, which gets the folder icon and a blank size.
                if (fileData.getDir() == 1) {
                    holder.fileIconView.setImageResource(R.drawable.yk_ic_dir);
                    holder.fileSizeView.setText("");
                } else {
                    // Design files get a thumbnail through AvatarLoader; other files get a static
                    // icon chosen from the file name.
                    if (FileTypeUtils.isDesignFile(fileName)) {
                        AvatarLoader.getInstance().loadAvatar(context, fileData, holder.fileIconView);
                    } else {
                        holder.fileIconView.setImageResource(FileTypeUtils.getIconResId(context, fileName));
                    }

                    holder.fileSizeView.setText(DateUtil.formatFileSize(context, fileData.getFileSize()));
                }

                holder.fileNameView.setText(fileName);
            } else {
                holder.fileIconView.setImageResource(R.drawable.ic_xls);
                // joinFileNames stops after 20 names, while the count text below still uses the
                // full number of files.
                holder.fileNameView.setText(joinFileNames(notice.getFiles()));
                String fileCount = String.format(context.getString(R.string.file_count_in_total_format), notice.getFiles().size());
                holder.fileSizeView.setText(fileCount);
            }
        } else {
            holder.fileLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Joins at most the first 20 names with a full-width comma and no trailing separator; e.g.
     * names a, b, c give "a，b，c".
     */
    private String joinFileNames(ArrayList<DialogMessageFileData> fileDatas) {
        String fileNames = "";

        int count = Math.min(fileDatas.size(), 20);

        for (int i = 0; i < count; ++i) {
            if (i == (count - 1)) {
                fileNames += fileDatas.get(i).getFilename();
            } else {
                fileNames += fileDatas.get(i).getFilename() + "，";
            }
        }

        return fileNames;
    }

    /**
     * Orders notices by ascending dateline, with equal datelines comparing as 0; it compares
     * instead of subtracting, so large long values cannot overflow an int result.
     */
    public static class NoticeComparator implements Comparator<Object> {

        @Override
        public int compare(Object itemL, Object itemR) {
            DialogMessageData left = (DialogMessageData) itemL;
            DialogMessageData right = (DialogMessageData) itemR;

            return left.getDateline() < right.getDateline() ? -1 : (left.getDateline() > right.getDateline() ? 1 : 0);
        }
    }

    /**
     * Holds a row's child views so getView finds them only once per inflated row.
     */
    static class NoticeViewHolder {
        TextView unreadView;
        TextView titleView;
        TextView editorView;
        TextView datelineView;
        TextView rangeView;
        ImageView fileIconView;
        TextView fileNameView;
        TextView fileSizeView;
        RelativeLayout fileLayout;
        LinearLayout previewLayout;
        TextView timerView;
        TextView actionView;
        LinearLayout itemLayout;
    }

}
