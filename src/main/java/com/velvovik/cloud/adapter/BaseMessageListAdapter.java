/*
 * Holds a mutable list of DialogMessageData for a chat message list and leaves row views to
 * subclasses. Subclasses call replaceUrlSpans on a bound TextView so its links open through
 * LinkSpan. They attach longClickListener to row views tagged with their Integer position. A long
 * click reports the message to the OnItemActionListener and sets the static longPressed flag, so
 * the next LinkSpan click does nothing and then clears the flag. prependItems notifies observers
 * itself; updateItem, setItems and removeItem do not, so callers must call notifyDataSetChanged.
 */
package com.velvovik.cloud.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.activitys.FunctionExtendWebViewActivity;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public abstract class BaseMessageListAdapter extends BaseAdapter {

	protected Context context;
	protected LayoutInflater inflater;
	protected ArrayList<DialogMessageData> items;
	private OnItemActionListener listener;
	/**
	 * Static, so one flag is shared by every instance of every subclass; the long-click listener
	 * sets it and LinkSpan.onClick clears it.
	 */
	private static boolean longPressed = false;

	public BaseMessageListAdapter(Context context, ArrayList<DialogMessageData> items,
			OnItemActionListener listener) {
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.listener = listener;
	}

	public int getCount() {
		return items != null ? items.size() : 0;
	}

	public Object getItem(int position) {
		try{
			return items != null ? items.get(position) : null;
		}catch(ArrayIndexOutOfBoundsException ex){
			Logger.error("BaseDialogMessageListAd", ex.getMessage());
		}
		return  null;
	}

	public long getItemId(int position) {
		return position;
	}


	/**
	 * Inserts the whole batch ahead of the existing rows, keeping the batch's order; a null items
	 * list makes this throw.
	 */
	public void prependItems(ArrayList<DialogMessageData> list) {
		items.addAll(0, list);
		notifyDataSetChanged();
	}

	/**
	 * An entry is replaced when its dateline or its revision equals the new message's dateline, so
	 * an entry with revision 500 is replaced by a message with dateline 500. Only the first match
	 * is replaced; with no match the message is appended at the end.
	 */
	public void updateItem(DialogMessageData m) {
		if (items == null)
			return;
		boolean isExist = false;
		ArrayList<DialogMessageData> messages = items;
        for(int i=0;i<messages.size();i++){
            if(m.getDateline() == messages.get(i).getDateline()
                    ||m.getDateline()==messages.get(i).getRevision()){
                isExist = true;
                items.set(i, m);
                break;
            }
        }
		if (!isExist)
			items.add(m);
	}

	public void setItems(ArrayList<DialogMessageData> items) {
		this.items = items;
	}

	/**
	 * Only SpannableString text is changed; each URLSpan is removed and a LinkSpan with the same
	 * URL is set over the same start and end, so the link text stays but clicks go through
	 * LinkSpan.
	 */
	protected void replaceUrlSpans(TextView textView) {
		CharSequence text = textView.getText();
		URLSpan[] urlSpans;
		if (text instanceof SpannableString) {
			SpannableString s = (SpannableString) text;
			urlSpans = s.getSpans(0, s.length(), URLSpan.class);
			if (urlSpans.length > 0) {
				int start;
				int end;
				for (URLSpan urlSpan : urlSpans) {
					start = s.getSpanStart(urlSpan);
					end = s.getSpanEnd(urlSpan);
					s.removeSpan(urlSpan);
					s.setSpan(new LinkSpan(urlSpan.getURL(), context),
							start, end, 0);
				}

			}
		}
	}

	private static class LinkSpan extends URLSpan {

		private Context context;
		private String url;

		public LinkSpan(String url, Context context) {
			super(url);
			// Quotes are stripped only from the copy used for checks and navigation; super keeps
			// the raw URL, which the super.onClick fallback uses.
			this.url = url.replace("'","").replace("\"","");
			this.context = context;
		}

		@Override
		public void onClick(View widget) {
			try{ 
				if (!longPressed) {
					if (DateUtil.isUrl(url)) {
						boolean isOwn;
						try {
							URL url = new URL(this.url);
							String host = url.getHost();
							// The dot makes subdomains count: with defaultHost "example.com",
							// "files.example.com" is own but "badexample.com" is not.
							isOwn = host.equals(AppSettings.defaultHost)
									|| host.endsWith("." + AppSettings.defaultHost);
						} catch (MalformedURLException e) {
							e.printStackTrace();
							isOwn = false;
						}
						FunctionExtendWebViewActivity.start(context, isOwn, this.url);
					} else {
						super.onClick(widget);
					}
				}
			}catch(ActivityNotFoundException e){
			}
			// Runs after every click, even when ActivityNotFoundException is swallowed, so one
			// long press suppresses only one link click.
			longPressed = false;
		}
	}

	protected View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if (listener != null) {
				// Needs the row's Integer position tag set by the subclass; returning true
				// consumes the long press even without a listener.
				int position = (Integer) v.getTag();
				DialogMessageData message = items.get(position);
				listener.onMessageLongClick(message);
				longPressed = true;
			}
			return true;
		}
	};

	public interface OnItemActionListener {

		void onMessageLongClick(DialogMessageData message);

		void onMessageClick(DialogMessageData message);
	}

	public interface OnStringResultListener {

		void onResult(String key);
	}

	public void removeItem(DialogMessageData message){
		if (items != null){
			items.remove(message);
		}
	}

}
