/*
 * Parses one page of chat messages from a response bundle and keeps the total count the server
 * reports alongside the messages. Each parsed message is tagged with the caller's entId through
 * setCorpId.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemPageData extends BaseData {
    private ArrayList<ChatMessage> items;
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ArrayList<ChatMessage> getItems() {
        return items;
    }

    public void setItems(ArrayList<ChatMessage> items) {
        this.items = items;
    }

    /**
     * The code is checked before any parsing: a non-200 reply returns an object with only the
     * code, items left null and no error fields. On 200, unparsable text or a missing "list" still
     * gives an empty item list, with count 0 when the text did not parse. Messages that
     * ChatMessage.fromJson returns as null are skipped.
     */
    public static ItemPageData parseResponse(Bundle bundle, int entId) {
        int code = bundle.getInt("code");
        if (code == 200) {
            JSONObject obj = null;
            try {
                obj = new JSONObject(bundle.getString("response"));
            } catch (Exception e) {
            }
            ItemPageData data = new ItemPageData();
            JSONArray chats = null;
            if (obj != null) {
                data.setCount(obj.optInt("count"));
                chats = obj.optJSONArray("list");
            }
            if (chats != null) {
                ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
                ChatMessage chat;
                for (int i = 0; i < chats.length(); i++) {
                    chat = ChatMessage.fromJson(chats.optJSONObject(i));
                    if (chat != null) {
                        chat.setCorpId(entId);
                        list.add(chat);
                    }
                }
                data.setItems(list);
            } else {
                data.setItems(new ArrayList<ChatMessage>());
            }
            data.setCode(code);
            return data;
        } else {
            ItemPageData data = new ItemPageData();
            data.setCode(code);
            return data;
        }
    }
}
