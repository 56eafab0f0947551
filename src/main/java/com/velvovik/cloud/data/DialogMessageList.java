/*
 * Turns a request result Bundle, holding an int "code" and a "response" JSON string, into a list
 * of DialogMessageData. The two parsers differ in the response shape and in tagging.
 * parseWithDialogId reads an object whose "list" array holds the messages and stamps each message
 * with the given dialog id. fromBundle expects the body to be a bare JSON array. Only code 200
 * fills the messages; for any other code getMessages returns null.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogMessageList extends BaseData {

    private ArrayList<DialogMessageData> messages;

    public static DialogMessageList parseWithDialogId(Bundle bundle, String dialogId) {
        int code = bundle.getInt("code");
        JSONArray array = null;
        DialogMessageList result;
        // A missing or unparseable body is swallowed and leaves object null, so a 200 with a bad
        // body yields an empty list rather than an error.
        if (code == 200) {
            JSONObject object = null;
            try {
                object = new JSONObject(bundle.getString("response"));
            } catch (Exception e) {
            }

            if (object != null) {
                array = object.optJSONArray("list");
            }
            result = new DialogMessageList();
            if (array != null) {
                ArrayList<DialogMessageData> messages = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    DialogMessageData message = DialogMessageData.fromJson(array.optJSONObject(i));

                    if (message != null) {
                        // The dialogId argument replaces any dialog_id the message JSON carried.
                        message.setDialogId(dialogId);
                        messages.add(message);
                    }

                }


                result.setMessages(messages);
            } else {
                result.setMessages(new ArrayList<DialogMessageData>());
            }
            result.setCode(code);

        } else {
            // messages is never set on this path, so callers must check the code before iterating
            // getMessages.
            result = new DialogMessageList();
            result.setCode(code);
        }

        return result;
    }

    public static DialogMessageList fromBundle(Bundle bundle) {
        int code = bundle.getInt("code");
        JSONArray array = null;
        DialogMessageList result;
        if (code == 200) {
            try {
                // The body itself must be the array. A JSON object body fails to parse here and
                // leads to an empty list.
                array = new JSONArray(bundle.getString("response"));
            } catch (Exception e) {
            }

            result = new DialogMessageList();
            if (array != null) {
                ArrayList<DialogMessageData> messages = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    DialogMessageData message = DialogMessageData.fromJson(array.optJSONObject(i));
                    if (message != null) {
                        messages.add(message);
                    }
                }
                result.setMessages(messages);
            } else {
                result.setMessages(new ArrayList<DialogMessageData>());
            }
            result.setCode(code);

        } else {
            result = new DialogMessageList();
            result.setCode(code);
        }

        return result;
    }

    public ArrayList<DialogMessageData> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<DialogMessageData> messages) {
        this.messages = messages;
    }
}
