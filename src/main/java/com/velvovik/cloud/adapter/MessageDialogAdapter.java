package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.library.util.DateUtil;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Dialog list sorted pinned-first and then by time, with all notice dialogs merged into one row.
 */
public class MessageDialogAdapter extends BaseAdapter {

	private static class MessageViewHolder{
		TextView titleView;
		
		EmojiconTextView lastMessageView;
		
		View imgView;
		
		TextView redCountView;		//消息未读的数量
		
		TextView grayCountView;		//免打扰消息的数量
		
		ImageView noDisturbView;
		
		TextView datelineView;

		View stickyView;
	}


	private Context context;
	private LayoutInflater inflater;
	private ArrayList<DialogData> messages;
	/**
	 * Sum of unread messages over every notice dialog, shown on the one notice row left.
	 */
	private int noticeCount = 0;//多个通知信息合并后的未读数

	public MessageDialogAdapter(Context context, ArrayList<DialogData> messages) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.messages = messages;
		// Sorts and trims the given list in place, so the caller's list changes too.
		this.sortAndMergeNotices();
	}
	
	@Override
	public int getCount() {
		if (messages!=null){
			return messages.size();
		}else{
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if (messages!=null){
			return messages.get(position);
		}else{
			return null;
		}
	}

	public void setMessages(ArrayList<DialogData> messages) {
		this.messages = messages;
		// Same in-place sort and merge as the constructor.
		sortAndMergeNotices();
	}

	//排序并将通知合并成一条，计算未读数
	private void sortAndMergeNotices() {
		// Sorting first decides which notice survives: the highest-ranked one.
		Collections.sort(messages,new MessageComparator());

		ArrayList<DialogData> noticeList = new ArrayList<>();
		int noticeCount = 0;
		for (DialogData data : messages) {
			if (data.getType().equals("notice")) {
				noticeList.add(data);
				// Counted before removal so the dropped notices still add to the total. For
				// example, three notices with 2, 0 and 5 unread give 7.
				noticeCount += ChatDataBaseManager.getInstance().countUnreadMessages(data.getDialogId());
			}
		}

		if (noticeList.size() > 1) {
			// Keeps the first, highest-ranked notice. removeAll drops the rest using equals.
			noticeList.remove(0);   //保留一条，其余都应删除
			messages.removeAll(noticeList);
		}

		// Taken from the local total, so a list with no notices resets the count to 0.
		this.noticeCount = noticeCount;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageViewHolder holder;
		if (convertView == null) {
			holder = new MessageViewHolder();
			
			convertView = inflater.inflate(R.layout.message_dialog_single_item, null);
			holder.imgView = convertView.findViewById(R.id.message_dialog_img_iv);
			holder.titleView = (TextView) convertView.findViewById(R.id.message_dialog_title_tv);
			holder.lastMessageView = (EmojiconTextView) convertView.findViewById(R.id.message_dialog_last_message_tv);
			holder.datelineView = (TextView) convertView.findViewById(R.id.message_dialog_dateline_tv);
			holder.redCountView = (TextView) convertView.findViewById(R.id.message_dialog_red_message_count_tv);
			holder.stickyView=convertView.findViewById(R.id.message_dialog_sticky_select_view_rl);
			holder.noDisturbView = (ImageView) convertView.findViewById(R.id.message_dialog_no_disturb_flag_iv);
			holder.grayCountView = (TextView) convertView.findViewById(R.id.message_dialog_gray_message_count_tv);
			convertView.setTag(holder);
		}
		else {
			holder = (MessageViewHolder) convertView.getTag();
		}

		DialogData dialogData = this.messages.get(position);
		
		// Fixed dialog types use a string resource as title. All others use the dialog name.
		if (dialogData.getType().equals("remind")){
			holder.titleView.setText(R.string.yk_dialog_title_message_remind_me_with_file);
		}else if (dialogData.getType().equals("link")){
			holder.titleView.setText(R.string.yk_dialog_title_message_file_link);
		}else if (dialogData.getType().equals("sys")){
			holder.titleView.setText(R.string.yk_dialog_item_name_sys_message);
		}else if (dialogData.getType().equals("admin")){
			holder.titleView.setText(R.string.yk_dialog_item_name_admin_message);
		}else {
			holder.titleView.setText(dialogData.getDialogName());
		}

		holder.lastMessageView.setText(dialogData.getLastMessage());
		// A dateline of 0 shows no time.
		if (dialogData.getDateline()==0){
			holder.datelineView.setText("");
		}else {
			holder.datelineView.setText(DateUtil.formatFriendlyTime(dialogData.getDateline(), context));
		}

		AvatarLoader.getInstance().loadAvatar(context,dialogData,holder.imgView);

		//设置未读信息
		if (dialogData.isPluginEnabled()) {
			holder.noDisturbView.setVisibility(View.VISIBLE);
			holder.redCountView.setVisibility(View.INVISIBLE);
			// Counts above 99 show as "99+". For example, 150 shows "99+" and 42 shows "42".
			holder.grayCountView.setText(dialogData.getMemberCount() > 99 ? "99+" : dialogData.getMemberCount() + "");
			holder.grayCountView.setVisibility(dialogData.getMemberCount() == 0 ? View.GONE : View.VISIBLE);
		} else {
			holder.noDisturbView.setVisibility(View.INVISIBLE);
			holder.grayCountView.setVisibility(View.GONE);

			// The merged notice row shows the total from all notices, not its own count.
			if (dialogData.getType().equals("notice")) {  //通知已合并成一条，所以总未读数理应等于它的未读数
				holder.redCountView.setText(noticeCount + "");
				holder.redCountView.setVisibility(noticeCount != 0 ? View.VISIBLE : View.INVISIBLE);
			} else {
				holder.redCountView.setText(dialogData.getMemberCount() > 99 ? "99+" : dialogData.getMemberCount() + "");
				holder.redCountView.setVisibility(dialogData.getMemberCount() == 0 ? View.INVISIBLE : View.VISIBLE);
			}
		}

		// A positive sort index marks a pinned dialog.
		if (dialogData.getSortIndex()>0){
			holder.stickyView.setBackgroundResource(R.drawable.sticky_item_selector);
		}else {
			holder.stickyView.setBackgroundResource(R.drawable.listview_selector);
		}

		holder.stickyView.setSelected(dialogData.getSortIndex()>0);

		return convertView;
	}

	//根据优先级（置顶）+时间排序
	public static class MessageComparator implements Comparator {

		/**
		 * Orders by sort index descending, then by dateline descending. Equal in both gives 0.
		 */
		public int compare(Object object1, Object object2) {
			int compareResult = 1;
			DialogData o1=(DialogData)object1;
			DialogData o2=(DialogData)object2;

			if (o1.getSortIndex() >= o2.getSortIndex()){
				if (o1.getSortIndex() > o2.getSortIndex()){
					compareResult=-1;
				}else{
					// For equal sort index, the larger dateline comes first, so 200 sorts before
					// 100.
					if (o1.getDateline() >= o2.getDateline()){
						if (o1.getDateline() > o2.getDateline()){
							compareResult=-1;
						}else{
							compareResult=0;
						}
					}
				}
			}
			return compareResult;
		}
	}
}
