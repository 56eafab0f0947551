/*
 * Parses a server response Bundle into a list of chat messages, and can flatten those messages
 * into the file attachments they carry. fromBundle relies on BaseData.readBundle for the JSON body
 * and the response code.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of chat messages from the server ({list:[message]}).
 */
public class MessageListResult extends BaseData {
    private ArrayList<DialogMessageData> messages = new ArrayList<>();

    /**
     * Returns null when the body is missing or not a JSON object.
     */
    public static MessageListResult fromBundle(Bundle bundle) {
        MessageListResult result = new MessageListResult();
        JSONObject json = result.readBundle(bundle);
        if (json == null) {
            return null;
        }
        // Messages are read only for code 200. Any other code still returns a non-null result with
        // an empty list, so callers must check getCode() to tell an error from an empty page.
        if (result.getCode() == 200) {
            JSONArray list = json.optJSONArray("list");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    DialogMessageData message = DialogMessageData.fromJson(list.optJSONObject(i));
                    // Entries for which fromJson returns null are dropped, so the list may hold
                    // fewer messages than the JSON array.
                    if (message != null) {
                        result.messages.add(message);
                    }
                }
            }
        }
        return result;
    }

    public ArrayList<DialogMessageData> getMessages() {
        return messages;
    }

    /**
     * Keeps message order, appending each message's attachments in turn. A null list gives an
     * empty list, never null.
     */
    public static ArrayList<FileAttachment> toAttachments(ArrayList<DialogMessageData> messages) {
        ArrayList<FileAttachment> attachments = new ArrayList<>();
        if (messages != null) {
            for (DialogMessageData message : messages) {
                attachments.addAll(FileAttachment.fromMessage(message));
            }
        }
        return attachments;
    }
}
