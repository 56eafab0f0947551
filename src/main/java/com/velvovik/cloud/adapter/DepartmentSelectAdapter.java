/*
 * Drives the department picker. Each row shows a department with its member count, a check control
 * and an enter arrow for child departments. Clicks on the check or enter areas go through one
 * shared listener, which reads the row position from the view tag and forwards it to
 * DepartmentSelectListener. Departments already marked selected render as a disabled gray box.
 * setSelectedPosition limits which single row may stay checked.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.library.adapter.ListBaseAdapter;

import java.util.ArrayList;

/**
 * 联系人选择器-部门选择适配器
 */
public class DepartmentSelectAdapter extends ListBaseAdapter<GroupData> {

	public static class DepartmentSelectHolder {
		ImageView avatarView;		//头像
		TextView nameView;			//部门名称
		TextView countView;			//部门人数
		ImageView checkView;		//选择按钮
		View checkLayout;
		View enterIconView;			//下级部门按钮
		LinearLayout enterLayout;
	}

	public interface DepartmentSelectListener {
		void onEnterClick(int position);					//点击部门中的"下级部门"按钮
		void onCheckChanged(boolean checked, int position);	//选择按钮状态有变化
	}

	private Context context;
	private LayoutInflater inflater;
	private boolean readOnly;
	/**
	 * -1 means no limit; any other value is compared with GroupData ids, not list positions, in
	 * getView.
	 */
	private int selectedPosition = -1;
	private DepartmentSelectListener listener;

	public DepartmentSelectAdapter( Context context, ArrayList<GroupData> list,
			DepartmentSelectListener listener, boolean readOnly) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.listener = listener;
		this.readOnly = readOnly;
	}

	/**
	 * Nothing is redrawn here; the value applies from the next getView.
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	//重置列表
	public void clear() {
		// Assigns a new list instead of emptying the old one, so an ArrayList passed in by the
		// caller keeps its items.
		list = new ArrayList<>();
		notifyDataSetChanged();
	}

	@Override
	public ArrayList<GroupData> getList() {
		return list;
	}

	@Override
	public void setList(ArrayList<GroupData> list) {
		// Unlike clear, this does not call notifyDataSetChanged.
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DepartmentSelectHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.department_select_item, null);
			holder = new DepartmentSelectHolder();

			holder.avatarView = (ImageView) convertView.findViewById(R.id.department_select_item_avatar_iv);
			holder.nameView = (TextView) convertView.findViewById(R.id.department_select_item_name_tv);
			holder.countView = (TextView) convertView.findViewById(R.id.department_select_item_count_tv);
			holder.checkView = (ImageView) convertView.findViewById(R.id.department_select_item_check_iv);
			holder.checkLayout = convertView.findViewById(R.id.department_select_item_check_ll);
			holder.enterIconView = convertView.findViewById(R.id.department_select_item_enter_img_iv);
			holder.enterLayout = (LinearLayout) convertView.findViewById(R.id.department_select_item_enter_ll);
			// Listeners are attached once per inflated view; the row position lives in the tags
			// set on each bind.
			holder.enterLayout.setOnClickListener(itemClickListener);
			holder.checkLayout.setOnClickListener(itemClickListener);

			convertView.setTag(holder);
		} else {
			holder = (DepartmentSelectHolder) convertView.getTag();
		}

		// Tags are rewritten on every bind because recycled views move between positions.
		holder.checkLayout.setTag(position);
		holder.enterLayout.setTag(position);

		GroupData data = list.get(position);

		com.squareup.picasso.Picasso.with(context).load(R.drawable.department_head_icon).into(holder.avatarView);

		holder.nameView.setText(formatName(context,data.getName(), data.getInitials()));

		holder.countView.setText(String.format(context.getResources().getString(R.string.library_child_member_count), data.getCount()));

		// A department already selected gets a gray box, a disabled check area and no enter icon.
		if (data.isSelected()) {
			holder.checkView.setBackgroundResource(R.drawable.checkbox_gray);
			holder.enterIconView.setVisibility(View.GONE);
			holder.checkLayout.setEnabled(false);
		} else {
			holder.checkView.setBackgroundResource(R.drawable.check_box_selector);
			holder.checkLayout.setEnabled(true);
			//只读模式下，不显示进入按钮
			if (readOnly) {
				holder.enterIconView.setVisibility(View.GONE);
				holder.enterLayout.setEnabled(false);
			} else {
				// The enter arrow and its click area both follow isHasChild.
				holder.enterIconView.setVisibility(data.isHasChild() ? View.VISIBLE : View.GONE);
				holder.enterLayout.setEnabled(data.isHasChild());
			}
			// Example: with selectedPosition 5, the row whose id is 5 stays checked if it was
			// checked. Every other row is unchecked in its data as it is drawn, so at most that
			// one row shows as checked.
			if (this.selectedPosition == -1) {
				holder.checkView.setSelected(data.isChecked());
			} else if (this.selectedPosition == data.getId() && data.isChecked()) {
				holder.checkView.setSelected(true);
			} else {
				data.setChecked(false);
				holder.checkView.setSelected(false);
			}
		}
		return convertView;
	}

	private android.view.View.OnClickListener itemClickListener = new View.OnClickListener() {

		//点击部门list中的"下级部门"和"选择"按钮的响应
		@Override
		public void onClick(View v) {
			// The tag is the Integer position written in getView.
			int position = (Integer) v.getTag();
			if (v.getId() == R.id.department_select_item_enter_ll) {
				listener.onEnterClick(position);
			} else if (v.getId() == R.id.department_select_item_check_ll) {
				// Passes the requested new state; the adapter itself does not change isChecked
				// here.
				listener.onCheckChanged(!list.get(position).isChecked(), position);
			}
		}
	};

	//清除选择复选框状态
	public void clearCheck(GroupData data) {
		// Matches by id, unchecks the first match and refreshes; if no id matches, nothing
		// changes.
		for (GroupData groupData : list) {
			if (groupData.getId() == data.getId()) {
				groupData.setChecked(false);
				notifyDataSetChanged();
				break;
			}
		}
	}
}
