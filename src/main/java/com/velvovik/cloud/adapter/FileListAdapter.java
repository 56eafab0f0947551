/*
 * Shows a folder listing of FileData3 entries that may begin with a header (return) row. The list
 * is sorted on construction and in setFiles: the header stays first, then folders, then files,
 * ordered by sort index, priority and name. getView uses two view types: normal rows bind name,
 * size, date, icon and thumbnail, while the header binds only a return button. Row clicks and
 * return clicks both reach onClick, which passes the tagged position to FileClickListener.
 * setHighlightName makes the matching row flash once.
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
import com.velvovik.cloud.account.FileTypeUtils;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FilePermission;
import com.velvovik.cloud.database.DownloadContract;
import com.velvovik.library.image.ImageFetcher;
import com.velvovik.library.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileListAdapter extends BaseAdapter implements View.OnClickListener {

    private static class FileViewHolder {

        private TextView nameView;

        private ImageView icon;

        private TextView sizeView;

        private TextView lastMemberView;

        private TextView dateView;

        private View rowView;

        private View enterIcon;

        private View returnView;

        private View returnTextView;
    }

    public interface FileClickListener {

        void onItemClick(FileListAdapter adapter,View clickView,int position);

    }

    private LayoutInflater inflater;
    private ArrayList<FileData3> files;
    private Context context;
    private ImageFetcher imageLoader;
    private FileClickListener clickListener;
    /**
     * Full path of an item to flash on its next bind; cleared after one use.
     */
    private String highlightName;

    public FileListAdapter(Context context,ArrayList<FileData3> files,ImageFetcher imageLoader, FileClickListener clickListener) {
        this.context = context;
        this.files = files;
        // Sorts the caller's list in place, so the caller's list object is reordered too.
        this.sortFiles();
        this.inflater = LayoutInflater.from(context);
        this.clickListener=clickListener;
        this.imageLoader = imageLoader;
        // Registers the ai, psd and generic image drawables on the shared loader.
        this.imageLoader.setDefaultIcons(R.drawable.ic_ai, R.drawable.ic_psd, R.drawable.ic_image);
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            // The row view and the header return view both carry their position as tag.
            int position = (int) v.getTag();
            clickListener.onItemClick(this, v, position);
        }
    }

    public void setFiles(ArrayList<FileData3> files) {
        this.files=files;
        // No notifyDataSetChanged is called here.
        this.sortFiles();
    }

    public void clear() {
        // With a null list, getCount returns 0 and getItem returns null.
        this.files=null;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files != null ? files.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return files != null ? files.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileViewHolder holder;
        // The type comes from isHeaderItem, and with two view types ListView only hands back a
        // convertView of the same layout.
        int type=getItemViewType(position);
        if (convertView == null) {
            holder = new FileViewHolder();
            switch (type){
                case 0:
                    convertView = inflater.inflate(R.layout.yk_dialog_folder_preview_list_item, null);
                    holder.icon = (ImageView) convertView.findViewById(R.id.file_item_pic);
                    holder.sizeView = (TextView) convertView.findViewById(R.id.file_item_size);
                    holder.nameView = (TextView) convertView.findViewById(R.id.file_item_name);
                    holder.lastMemberView = (TextView) convertView.findViewById(R.id.file_item_lastmembername);
                    holder.dateView = (TextView) convertView.findViewById(R.id.file_item_dateline);
                    holder.enterIcon=convertView.findViewById(R.id.item_enter_iv);
                    holder.rowView = convertView.findViewById(R.id.file_item_rl);
                    holder.rowView.setOnClickListener(this);
                    break;
                case 1:
                    // A header holder fills only returnView and returnTextView; the row fields
                    // stay null.
                    convertView=inflater.inflate(R.layout.file_item_header,null);
                    holder.returnView=convertView.findViewById(R.id.file_list_return);
                    holder.returnTextView=convertView.findViewById(R.id.file_list_return_text);
                    holder.returnView.setOnClickListener(this);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (FileViewHolder) convertView.getTag();
        }

        FileData3 fileData = files.get(position);
        switch (type){
            case 0:
                holder.rowView.setTag(position);
                holder.nameView.setText(fileData.getFileName());
                holder.lastMemberView.setText(fileData.getLastMemberName());
                // The dateline is multiplied by 1000L, so the arithmetic is done as a long before
                // formatting.
                holder.dateView.setText(DateUtil.formatTime(fileData.getLastDateline() * 1000L, "yyyy-MM-dd HH:mm", context));

                // Folders (dir 1) show no size; files show the formatted size followed by a comma.
                holder.sizeView.setText(fileData.getDir() == 1 ? "" : DateUtil.formatFileSize(context, fileData.getFileSize()) + ",");
                holder.enterIcon.setVisibility(fileData.getDir() == 1 ? View.VISIBLE : View.GONE);

                // Clears any background left on a recycled icon before the new image is set.
                holder.icon.setBackgroundDrawable(null);

                if(fileData.getDir()== 1){
                    FilePermission permission = fileData.getPermission();
                    // A permission of type "private" picks the collection folder icon; other
                    // folders get the plain folder icon.
                    if (permission != null && permission.getType().equals("private")) {
                        holder.icon.setImageResource(R.drawable.yk_ic_collection_folder);
                    } else {
                        holder.icon.setImageResource(R.drawable.yk_ic_dir);
                    }

                }else {
                    holder.icon.setImageResource(fileData.getIconResId(context));

                    // Sets the icon tag to 2 for an ai extension, 1 for psd and 0 for any other
                    // image.
                    if (FileTypeUtils.isImage(fileData.getFileName())) {
                        if(FileTypeUtils.getExtension(fileData.getFileName()).equals("ai")){
                            holder.icon.setTag(2);
                        }else if(FileTypeUtils.getExtension(fileData.getFileName()).equals("psd")){
                            holder.icon.setTag(1);
                        }else{
                            holder.icon.setTag(0);
                        }

                        String path = fileData.getThumbnail();
                        // No thumbnail is loaded while the file is uploading or queued for upload,
                        // so the type icon stays.
                        if (!(fileData.getTransferState()== DownloadContract.TransferState.UPLOADING.ordinal()
                                ||fileData.getTransferState()==DownloadContract.TransferState.ADDED_UPLOAD_QUEUE.ordinal())){
                            imageLoader.loadImage(path, holder.icon,false);
                        }
                    }
                }

                // Matches on full path; the name is cleared after the first flash, so a later
                // rebind shows the normal selector.
                if (highlightName != null && highlightName.equals(fileData.getFullPath())) {
                    highlightView(holder.rowView);
                    highlightName = null;
                } else {
                    holder.rowView.setBackgroundResource(R.drawable.listview_selector);
                }
                break;
            case 1:
                // Header rows only need the position for the return click.
                holder.returnView.setTag(position);
                break;
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return files.get(position).isHeaderItem() ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values returned by getItemViewType.
        return 2;
    }

    public void highlightView(final View view){
        // Shows the selected color for 500 ms, then restores the list selector.
        view.setBackgroundResource(R.color.list_item_selected);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setBackgroundResource(R.drawable.listview_selector);
            }
        },500L);
    }

    public void setHighlightName(String name) {
        this.highlightName = name;
    }

    //返回项置顶，接着文件夹，接着文件
    private void sortFiles(){
        // The header is removed before sorting, and a fresh item from createHeaderItem is put back
        // at index 0. This keeps it on top whatever the comparator says. A header is recognized
        // only at index 0.
        if (files != null && files.size() > 0) {
            boolean hasIndex = false;
            if (files.get(0).isHeaderItem()){
                hasIndex = true;
                files.remove(0);
            }

            Collections.sort(files, new FileComparator());

            if (hasIndex){
                files.add(0, FileData3.createHeaderItem());
            }
        }
    }

    private class FileComparator implements Comparator {

        public int compare(Object object1, Object object2)  {
            // The starting value -1 puts o1 first unless a later check changes it.
            int compareResult = -1;
            FileData3 o1 = (FileData3) object1;
            FileData3 o2 = (FileData3) object2;

            // Example: with a folder (dir 1) and a file (dir 0), if o1 is the file, the inner test
            // gives 1 and the file goes after. If o1 is the folder, the outer test fails and -1
            // keeps the folder first.
            if (o1.getDir() <= o2.getDir()) {
                if(o1.getDir() < o2.getDir()){
                    compareResult = 1;
                }else{
                    // Within the same dir, sort index decides when both items have one and the
                    // indexes differ; the smaller comes first.
                    if (o1.hasSortIndex() && o2.hasSortIndex()){
                        if (o1.getSortIndex() < o2.getSortIndex()){
                            return compareResult;
                        }else if (o1.getSortIndex() > o2.getSortIndex()){
                            return 1;
                        }
                    }

                    // Next, the lower sort priority comes first. On a tie, sort names are compared
                    // with String.compareTo, which is case-sensitive.
                    if (o1.getSortPriority() < o2.getSortPriority()) {
                        compareResult = -1;
                    } else if (o1.getSortPriority() > o2.getSortPriority()){
                        compareResult = 1;
                    }else{
                        return o1.getSortName().compareTo(o2.getSortName());
                    }
                }
            }
            return compareResult;
        }
    }
}
