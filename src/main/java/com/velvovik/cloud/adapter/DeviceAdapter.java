/*
 * Lists the user's devices. Each row shows a DeviceData's name and OS version, styled by whether
 * it is the current device and by its state. Only rows for other devices show the more button. A
 * click on that button reads the row position from its tag and passes the adapter, the view and
 * the position to DeviceClickListener.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.DeviceData;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter implements View.OnClickListener {

    private static class DeviceViewHolder {

        TextView nameView;

        TextView versionView;

        TextView stateView;

        ImageView markView;

        View moreView;

    }

    public interface DeviceClickListener {

        void onDeviceClick(DeviceAdapter adapter, View clickView, int position);

    }

    /**
     * setDevices swaps this list without calling notifyDataSetChanged.
     */
    private ArrayList<DeviceData> devices;
    private LayoutInflater inflater;
    private DeviceClickListener clickListener;
    private Context context;

    public DeviceAdapter(Context context, ArrayList<DeviceData> devices, DeviceClickListener clickListener) {
        this.inflater = LayoutInflater.from(context);
        this.devices = devices;
        this.context = context;
        this.clickListener = clickListener;
    }

    public void setDevices(ArrayList<DeviceData> devices) {
        this.devices = devices;
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            // The tag is the Integer position written in getView; with no listener the click is
            // ignored.
            int position = (int) v.getTag();
            clickListener.onDeviceClick(this, v, position);
        }
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.yk_user_device_manage_item, null);
            holder = new DeviceViewHolder();

            holder.nameView = (TextView) convertView.findViewById(R.id.yk_device_name_tv);
            holder.versionView = (TextView) convertView.findViewById(R.id.yk_device_version_tv);
            holder.stateView = (TextView) convertView.findViewById(R.id.yk_device_state_tv);
            holder.markView = (ImageView) convertView.findViewById(R.id.yk_device_mark_iv);
            holder.moreView = convertView.findViewById(R.id.yk_device_more_ll);
            // The adapter itself is the single click listener for every row's more view.
            holder.moreView.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (DeviceViewHolder) convertView.getTag();
        }

        // Re-tagged on each bind because recycled rows change position.
        holder.moreView.setTag(position);
        DeviceData data = devices.get(position);

        // The current device gets the in-use label, the blue mark and the using color on both text
        // lines, and its more button is hidden.
        if (data.isCurrentDevice()) {
            holder.stateView.setVisibility(View.VISIBLE);
            holder.moreView.setVisibility(View.GONE);
            holder.stateView.setText(R.string.device_using_text);
            holder.markView.setImageResource(R.drawable.yk_user_device_mark_bg_blue);
            holder.nameView.setText(data.getDeviceName());
            holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.yk_user_device_manage_using_color));
            // A null or empty OS version shows a dash placeholder.
            holder.versionView.setText(TextUtils.isEmpty(data.getOsVersion()) ? "——" : data.getOsVersion());
            holder.versionView.setTextColor(ContextCompat.getColor(context, R.color.yk_user_device_manage_using_color));
        } else {
            // Both branches set visibility, mark and text colors, so a recycled row keeps no
            // styling from the other case.
            holder.stateView.setVisibility(View.GONE);
            holder.moreView.setVisibility(View.VISIBLE);
            holder.nameView.setText(data.getDeviceName());
            holder.versionView.setText(TextUtils.isEmpty(data.getOsVersion()) ? "——" : data.getOsVersion());

            // State 1 gets the gray mark with color_2 and color_6 text; any other state gets the
            // disabled icon and color_9 on both lines.
            if (data.getState() == 1) {
                holder.markView.setImageResource(R.drawable.yk_user_device_mark_bg_gray);
                holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.color_2));
                holder.versionView.setTextColor(ContextCompat.getColor(context, R.color.color_6));
            } else {
                holder.markView.setImageResource(R.drawable.yk_ic_user_device_disable);
                holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.color_9));
                holder.versionView.setTextColor(ContextCompat.getColor(context, R.color.color_9));
            }
        }

        return convertView;
    }

}
