/*
 * Binds each row of a transfer-task cursor to a trans_manager_item view, reading columns by fixed
 * index. The task type and status pick the icon and choose between a finish line (completion date
 * and total size) and a progress bar. Both row buttons carry the task id as a Long tag. The
 * adapter is their click listener and sends delete or restart to the DownloadManager singleton by
 * view id. Passing true to the superclass makes the cursor requery when its content changes.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Formatter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.manager.DownloadManager;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;

public class DownloadCursorAdapter extends ResourceCursorAdapter implements View.OnClickListener{

	private Context context;
	
	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		ImageView ivDelete = (ImageView) v.findViewById(R.id.download_delete);
		ImageView ivReload = (ImageView) v.findViewById(R.id.download_reload);
		ivReload.setClickable(false);
		ivDelete.setClickable(false);
		ivReload.setOnClickListener(this);
		ivDelete.setOnClickListener(this);
		// Column 0 is the task id; tagging both buttons with it lets onClick find the task without
		// a cursor.
		ivDelete.setTag(cursor.getLong(0));
		ivReload.setTag(cursor.getLong(0));
		int type = cursor.getInt(13);
		int status = cursor.getInt(5);
		String filename = cursor.getString(6);
		long total = cursor.getLong(9);
		long completeSize = cursor.getLong(8);
		// Column 3 is divided by 1000 with integer division before DateUtil.formatDate, so 1500999
		// becomes 1500.
		long completeData = cursor.getLong(3) / 1000;

		ImageView imgStatus = null;
		FrameLayout frameProcess = null;
		ProgressBar pbProcess = null;
		TextView tvProcessText = null;
		TextView tvTime = null;

		imgStatus = (ImageView) v.findViewById(R.id.download_icon);
		frameProcess = (FrameLayout) v.findViewById(R.id.download_progress_layout);
		pbProcess = (ProgressBar) v.findViewById(R.id.download_progress);
		tvProcessText = (TextView) v.findViewById(R.id.progress_text);
		tvTime = (TextView) v.findViewById(R.id.complete_date);

		Logger.log(	this.getClass().getSimpleName(),
				" id:"+cursor.getLong(0)+"type:" + type + " status:" + status);
		// Reload starts visible on every bind because views are recycled; downloads always hide
		// it, and uploads hide it only when finished, so failed and running uploads keep it.
		ivReload.setVisibility(View.VISIBLE);
		// type 1: download, type 2: upload; status 4: finished, status 5: failed
		switch (type) {
		case DownloadManager.TYPE_DOWNLOAD:{
			ivReload.setVisibility(View.INVISIBLE);
			if (status == DownloadManager.STATUS_ERROR
					|| status == DownloadManager.STATUS_FINISHED) {
				if (status == DownloadManager.STATUS_ERROR) {
					imgStatus.setImageResource(R.drawable.ic_fail);
				} else {
					imgStatus.setImageResource(R.drawable.ic_finish);

				}
				// Finished or failed rows hide the progress frame and show "date | size" with the
				// total size.
				frameProcess.setVisibility(View.GONE);
				tvTime.setVisibility(View.VISIBLE);
				tvTime.setText(DateUtil
						.formatDate(completeData)
						+ " | "
						+ DateUtil.formatFileSize(this.context,
								total));
			} else {
				imgStatus.setImageResource(R.drawable.ic_download);
			}
			break;
		}
		case DownloadManager.TYPE_UPLOAD:{
			if (status == DownloadManager.STATUS_ERROR
					|| status == DownloadManager.STATUS_FINISHED) {
				if (status == DownloadManager.STATUS_ERROR) {
					imgStatus.setImageResource(R.drawable.ic_fail);
				} else {
					imgStatus.setImageResource(R.drawable.ic_finish);
					ivReload.setVisibility(View.INVISIBLE);
				}
				frameProcess.setVisibility(View.GONE);
				tvTime.setVisibility(View.VISIBLE);
				tvTime.setText(DateUtil
						.formatDate(completeData)
						+ " | "
						+ DateUtil.formatFileSize(this.context,
								total));
			} else {
				imgStatus.setImageResource(R.drawable.ic_back);
			}

			break;
		}
		default:{
			break;
		}
		}
				
		// Only unfinished rows of the two known types reach here; both visibilities are set again
		// because a recycled view may come from a finished row.
		if((DownloadManager.TYPE_DOWNLOAD == type || DownloadManager.TYPE_UPLOAD == type)
				&& status != DownloadManager.STATUS_ERROR && status != DownloadManager.STATUS_FINISHED){
			frameProcess.setVisibility(View.VISIBLE);
			tvTime.setVisibility(View.GONE);
			// status 2 of an upload: compressing
			if(status ==  2 && DownloadManager.TYPE_UPLOAD == type){
				pbProcess.setIndeterminate(true);
				tvProcessText.setText(R.string.tip_is_compressing);
			}else{
				StringBuilder sbProcessText = new StringBuilder();
				if(total > 0){
					// Integer percentage: 256 of 1024 bytes gives 25; a total of 0 or less skips
					// this, avoiding division by zero, and shows an indeterminate bar with empty
					// text.
					int process = (int) (completeSize * 100 / total);
					sbProcessText.append(process);
					sbProcessText.append("%  ");	
					sbProcessText.append(Formatter.formatFileSize(this.context, completeSize));
					sbProcessText.append("/");
					sbProcessText.append(Formatter.formatFileSize(this.context, total));
					sbProcessText.append(" ");
					pbProcess.setIndeterminate(false);
					pbProcess.setProgress(process);
				}else{
					pbProcess.setIndeterminate(true);
				}				
				tvProcessText.setText(sbProcessText.toString());
			}	
		}
		
		TextView tvFileName = (TextView) v.findViewById(R.id.download_title);
		tvFileName.setText(filename);
	}
	
	@Override
	public void onClick(View v) {
		// A null tag means the view was never bound; the Long cast matches the tags set in
		// bindView.
		Object data = v.getTag();
		if (data != null) {
			long id = (Long)data;
			int viewId = v.getId(); 
			if( viewId== R.id.download_delete){
				DownloadManager.getInstance().deleteTask(context,id);
			}else if(viewId == R.id.download_reload){
				DownloadManager.getInstance().restartTask(context,id);
			}
		}
	}

	public DownloadCursorAdapter(Context context, Cursor cursor) {
		super(context, R.layout.trans_manager_item, cursor, true);
		this.context = context;
	}

}
