/*
 * Shows a grid in which each cell pairs the icon resource and the label found at the same index of
 * two arrays. The cell count comes from labels alone, so iconIds may be shorter: cells past its
 * end, or every cell when it is null, hide their icon.
 */
package com.velvovik.library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.library.R;

/**
 * Grid cells of an icon over a label; icons and labels are paired by index.
 */
public class StringListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int[] iconIds;
    private final String[] labels;

    public StringListAdapter(Context context, int[] iconIds, String[] labels) {
        this.inflater = LayoutInflater.from(context);
        this.iconIds = iconIds;
        this.labels = labels;
    }

    @Override
    public int getCount() {
        // A null labels array gives an empty grid.
        return labels == null ? 0 : labels.length;
    }

    @Override
    public Object getItem(int position) {
        return labels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is; every view below is set again, including the icon's
        // visibility in both branches, so nothing from its previous position stays.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.library_string_grid_item, parent, false);
        }
        ImageView iconView = (ImageView) convertView.findViewById(R.id.library_grid_item_icon);
        TextView labelView = (TextView) convertView.findViewById(R.id.library_grid_item_label);
        if (iconIds != null && position < iconIds.length) {
            iconView.setImageResource(iconIds[position]);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
        labelView.setText(labels[position]);
        return convertView;
    }
}
