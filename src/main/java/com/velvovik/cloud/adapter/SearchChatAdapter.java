/*
 * Shows search hits among chat messages, one row per message with its dialog's name and avatar, a
 * highlighted excerpt and the message time. The constructor looks up each message's dialog once
 * through ChatDataBaseManager and caches it by dialog id, so getView does no lookups. setItems
 * replaces the list without filling that cache, so uncached dialogs render with an empty title and
 * no avatar.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.library.adapter.ListBaseAdapter;
import com.velvovik.library.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchChatAdapter extends ListBaseAdapter {

    private LayoutInflater inflater;

    private Context context;
    private ArrayList<DialogMessageData> items;
    private HashMap<String, DialogData> fileInfoCache;

    public SearchChatAdapter(ArrayList<DialogMessageData> items, Context context,
                             String key) {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // setKeyword comes from ListBaseAdapter; the keyword field read in getView is inherited
        // from it.
        setKeyword(key);

        fileInfoCache = new HashMap<>();
        // items must not be null here even though getCount allows null; repeated dialog ids just
        // overwrite one entry, and a failed lookup is cached as null.
        for (DialogMessageData messageData : items) {
            DialogData dialogData =
                ChatDataBaseManager.getInstance().getDialogById(messageData.getDialogId());
            fileInfoCache.put(messageData.getDialogId(), dialogData);
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SearchChatViewHolder viewHolder;
        if (view == null) {
            viewHolder = new SearchChatViewHolder();
            view = inflater.inflate(R.layout.search_chat_item, null);
            viewHolder.image = view.findViewById(R.id.search_chat_img_iv);
            viewHolder.dateline =
                (TextView) view.findViewById(R.id.search_chat_dateline_tv);
            viewHolder.title = (TextView) view.findViewById(R.id.search_chat_title_tv);
            viewHolder.lastMessage =
                (TextView) view.findViewById(R.id.search_chat_last_message_tv);
            view.setTag(viewHolder);
        } else {
            viewHolder = (SearchChatViewHolder) view.getTag();
        }
        DialogMessageData messageData = items.get(position);
        // Only the excerpt returned by CloudHelper.getMatchedSubstring is shown, run through the
        // inherited getHighlightText.
        String substringMessage = CloudHelper.getMatchedSubstring(keyword, messageData.getContent());
        viewHolder.lastMessage.setText(getHighlightText(context, substringMessage, ""));
        String title = "";
        DialogData dialogData = fileInfoCache.get(messageData.getDialogId());
        // A missing dialog leaves the title empty and skips the avatar load.
        if (dialogData != null) {
            title = dialogData.getDialogName();
            AvatarLoader.getInstance()
                .loadAvatar(context, dialogData, viewHolder.image);
        }
        viewHolder.title.setText(title);
        viewHolder.dateline
            .setText(DateUtil.formatDateline(messageData.getDateline(), context));
        return view;
    }

    public void setItems(ArrayList<DialogMessageData> items) {
        this.items = items;
    }

    private static class SearchChatViewHolder {

        private TextView title;
        private TextView lastMessage;
        private TextView dateline;
        /**
         * Held as a plain View because loadAvatar is given it without a cast.
         */
        private View image;
    }
}
