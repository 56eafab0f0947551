/*
 * Shows one row per entry in icons, each with a label and an icon. The matching selectedIcons
 * entry replaces the icon when the row's number appears in selectedPositions. labels and
 * selectedIcons are read at the same index as icons, so each needs at least as many entries.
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

import java.util.ArrayList;

public class CollectDialogAdapter extends BaseAdapter{
	
	private Context context;
	private ArrayList<String> labels;
	private int[] icons;
	private int[] selectedIcons;
	private int[] selectedPositions;
	private LayoutInflater inflater;
	
	public CollectDialogAdapter(Context context,ArrayList<String> labels,int[] icons,int[] selectedIcons,int[] selectedPositions){
		this.context = context;
		this.labels = labels;
		this.icons = icons;
		this.selectedIcons = selectedIcons;
		this.selectedPositions = selectedPositions;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		// The row count comes from icons alone, so labels never adds or drops rows.
		return icons.length;
	}

	public Object getItem(int position) {
		return icons[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		CollectViewHolder holder;
		// Recycled rows reuse the holder stored in the tag; only new rows are inflated and looked
		// up.
		if (v == null) {
			v = inflater.inflate(R.layout.collect_dialog_view, null);
			holder = new CollectViewHolder();
			holder.checkbox = (ImageView) v.findViewById(R.id.collect_checkbox);
			holder.label = (TextView) v.findViewById(R.id.collect_text);
			v.setTag(holder);
		} else {
			holder = (CollectViewHolder) v.getTag();
		}
		
		// selected positions are 1-based
		boolean isSelect = false;
		if(selectedPositions != null){
			for(int pos:selectedPositions){
				// For example, selectedPositions {2} selects the row at position 1, which then
				// shows selectedIcons[1]; a null array selects no row.
				if(pos == position + 1){
					isSelect = true;
					break;
				}
			}
		}
		
		if(isSelect){
			holder.checkbox.setImageResource(selectedIcons[position]);
		}else{
			holder.checkbox.setImageResource(icons[position]);
		}
		
		holder.label.setText(labels.get(position));

		return v;
	}
	
	private static class CollectViewHolder {
		ImageView checkbox;
		TextView label;
	}

}
