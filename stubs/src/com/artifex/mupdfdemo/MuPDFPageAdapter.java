// Stands in for MuPDF's MuPDFPageAdapter (com.artifex.mupdfdemo): one view per page, drawn by MuPDFCore at the width of the reader.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class MuPDFPageAdapter extends BaseAdapter {

    private final Context context;
    private final MuPDFCore core;

    public MuPDFPageAdapter(Context context, FilePicker.FilePickerSupport filePickerSupport, MuPDFCore core) {
        this.context = context;
        this.core = core;
    }

    @Override
    public int getCount() {
        return core.countPages();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView pageView;
        if (convertView instanceof ImageView) {
            pageView = (ImageView) convertView;
        } else {
            pageView = new ImageView(context);
            pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pageView.setAdjustViewBounds(true);
        }

        PointF pageSize = core.getPageSize(position);
        int width = parent != null && parent.getWidth() > 0 ? parent.getWidth() : (int) pageSize.x;
        int height = Math.max(1, (int) (width * pageSize.y / pageSize.x));
        // Each call draws the whole page into a new bitmap on the calling thread; MuPDF's adapter
        // returns page views that render in the background.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), height, Bitmap.Config.ARGB_8888);
        core.drawPage(bitmap, position, width, height, 0, 0, width, height, core.new Cookie());
        pageView.setImageBitmap(bitmap);
        return pageView;
    }
}
