/*
 * Shows the chat dialog list from ChatDataBaseManager in a ListView and routes taps, menu actions
 * and long-press actions. onActivityCreated loads the list once through loadContent and then
 * registers the fragment as the dialogs-changed listener. Later changes reach onDialogsChanged,
 * which reloads through updateList unless mDetailOpen says a detail screen is showing. The context
 * menu keeps the pressed row in mSelectedPosition between onCreateContextMenu and
 * onContextItemSelected, which update the database, refresh the list and refresh the
 * MainViewActivity indicator. Server responses reach onResponse as toasts, and static helpers send
 * bare broadcasts.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.AppSettings;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.AnnouncementActivity;
import com.velvovik.cloud.activitys.DialogMessageActivity;
import com.velvovik.cloud.activitys.FileRemindActivity;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.activitys.SearchActivity;
import com.velvovik.cloud.adapter.MessageDialogAdapter;
import com.velvovik.cloud.chat.SocketChatManager;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.data.BaseResponse;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;
import java.util.Locale;

public class DialogFragment extends LoadableFragment implements AdapterView.OnItemClickListener, ChatDataBaseManager.DialogsChangedListener, HttpEngine.ResponseCallback {

    /**
     * Bound by ButterKnife in initViews, so it is usable only after onCreateView.
     */
    @BindView(R.id.list)
    ListView mListView;
    @BindView(R.id.empty)
    TextView mEmptyView;
    /**
     * Built once by loadContent; updateList treats null as never loaded.
     */
    private MessageDialogAdapter mAdapter;
    /**
     * Set whenever a detail screen is started; while true, onDialogsChanged skips reloading. Only
     * the announcement result or setDetailOpen clears it.
     */
    private boolean mDetailOpen;
    /**
     * Saved in onCreateContextMenu because onContextItemSelected receives only the menu item;
     * long-pressing row 3 makes the chosen action read item 3.
     */
    private int mSelectedPosition = 0;

    /**
     * A netErrorType of 1 takes precedence over any request type. Otherwise only request type 167
     * is reported: a null response means no reply, and a code other than 200 shows the server's
     * message. A code of 200 shows nothing.
     */
    @Override
    public void onResponse(int requestType, Object response, int netErrorType) {
        if (netErrorType == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
        } else if (requestType == 167) {
            if (response != null) {
                BaseResponse res = (BaseResponse) response;
                if (res.getCode() != 200) {
                    ToastUtils.showToastText(res.getErrorMsg());
                }

            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }
    }

    /**
     * The dialog's type string picks the screen. "notice" opens AnnouncementActivity for result
     * code 1017, which onActivityResult handles. "remind" and every other type get the DialogData
     * as the "dialog_data" extra. getType is dereferenced, so it must be non-null.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DialogData data = (DialogData) parent.getItemAtPosition(position);
        Intent intent;
        if (data.getType().equals("notice")) {
            intent = new Intent(getActivity(), AnnouncementActivity.class);
            startActivityForResult(intent, 1017);
        } else if (data.getType().equals("remind")) {
            intent = new Intent(getActivity(), FileRemindActivity.class);
            intent.putExtra("dialog_data", data);
            startActivity(intent);
        } else {
            intent = new Intent(getActivity(), DialogMessageActivity.class);
            intent.putExtra("dialog_data", data);
            startActivity(intent);
        }
        // Set on every branch so dialog changes do not reload the list behind the open screen.
        mDetailOpen = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_dialog_fragment, container, false);
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
        initViews(view);
        return view;
    }

    /**
     * Stores the device language on first run. If the stored language differs from the current
     * one, last messages are refreshed before the new language is saved. After that, the list
     * loads and the listener is registered.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (AppSettings.getLoginLanguage(getActivity()) == null) {
            AppSettings.setLoginLanguage(getActivity(), Locale.getDefault().getLanguage());
        } else if (!AppSettings.getLoginLanguage(getActivity()).equals(Locale.getDefault().getLanguage())) {
            ChatDataBaseManager.getInstance().refreshAllLastMessages();
            AppSettings.setLoginLanguage(getActivity(), Locale.getDefault().getLanguage());
        }
        loadContent();
        ChatDataBaseManager.getInstance().setDialogsChangedListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_message, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btn_menu_search:
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                // Opens search with "search_limits" set to 2; every item, search included, still
                // reaches super.
                intent.putExtra("search_limits", 2);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The mLoaded flag inherited from LoadableFragment keeps repeated calls from rebuilding the
     * adapter.
     */
    @Override
    public void loadContent() {
        if (!mLoaded) {
            ArrayList<DialogData> dialogs = ChatDataBaseManager.getInstance().getChatDialogs();
            mAdapter = new MessageDialogAdapter(getActivity(), dialogs);
            mListView.setAdapter(mAdapter);
            mLoaded = true;
        }
    }

    /**
     * Forces a full reload by clearing mLoaded, so loadContent builds a new adapter from the
     * current dialogs.
     */
    @Override
    public void showLoadError() {
        if (mLoaded) {
            mLoaded = false;
        }
        loadContent();
    }

    /**
     * An empty query result empties the list but keeps the empty text. A null adapter means
     * content was never loaded, so a full load runs instead.
     */
    public void updateList() {
        if (mAdapter != null) {
            ArrayList<DialogData> dialogs = ChatDataBaseManager.getInstance().getChatDialogs();
            mAdapter.setMessages(dialogs);
            mAdapter.notifyDataSetChanged();
            if (dialogs.size() > 0) {
                // Once cleared, a later empty result shows a blank empty view instead of the
                // loading tip.
                mEmptyView.setText("");
            }
        } else {
            showLoadError();
        }

    }

    /**
     * Binding must come first because the following lines use the bound fields. The loading tip
     * appears only when the network is up but the chat socket is not connected.
     */
    private void initViews(View view) {
        ButterKnife.bind(this, view);
        mListView.setOnItemClickListener(this);
        mListView.setEmptyView(mEmptyView);
        if (DateUtil.isNetworkAvailable() && !SocketChatManager.getInstance().isConnected()) {
            mEmptyView.setText(R.string.tip_is_loading);
        }
        registerForContextMenu(mListView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Both casts hold because mListView is the only view registered for a context menu here.
        ListView listView = (ListView) v;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        getActivity().getMenuInflater().inflate(R.menu.menu_message_dialog_operation, menu);
        DialogData dialogData = (DialogData) listView.getItemAtPosition(position);
        mSelectedPosition = position;
        // A sortIndex above 0 counts as pinned, so the toggle item is retitled to remove-from-top.
        // Otherwise the menu file's title stays.
        if (dialogData.getSortIndex() > 0) {
            MenuItem sticky = menu.findItem(R.id.btn_menu_toggle_sticky);
            sticky.setTitle(R.string.remove_from_top);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        switch (menuId) {
            case R.id.btn_menu_toggle_sticky:
                DialogData dialogData = (DialogData) mListView.getItemAtPosition(mSelectedPosition);
                ChatDataBaseManager.getInstance().updateDialogSticky(dialogData);
                // Sends 0 when sortIndex is above 0 and 1 otherwise; the reply comes back to this
                // fragment's onResponse.
                SocketChatManager.getInstance().setDialogStick(dialogData.getDialogId(), dialogData.getSortIndex() > 0 ? 0 : 1, this);
                break;
            case R.id.btn_menu_delete:
                DialogData dialog = (DialogData) mListView.getItemAtPosition(mSelectedPosition);
                // The dialog row is removed first, then its message table is dropped.
                ChatDataBaseManager.getInstance().deleteDialog(dialog.getDialogId());
                ChatDataBaseManager.getInstance().dropDialogMessageTable(dialog.getDialogId());
                break;
        }

        // Runs for every menu item, including ones neither case handles.
        updateList();

        // getActivity is null once the fragment is detached; the cast assumes the host is
        // MainViewActivity.
        if (getActivity() != null) {
            ((MainViewActivity) getActivity()).refreshIndicator();
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1017://get result from announce list
                // Only an OK result reloads and clears mDetailOpen; a cancelled announcement
                // screen leaves the flag set.
                if (resultCode == Activity.RESULT_OK) {
                    updateList();
                    ((MainViewActivity) getActivity()).refreshIndicator();
                    mDetailOpen = false;
                }
                break;
        }
    }

    /**
     * The only way to clear mDetailOpen after the remind and message screens, which are started
     * without a result.
     */
    public void setDetailOpen(boolean detailOpen) {
        mDetailOpen = detailOpen;
    }

    @Override
    public void onDialogsChanged() {
        // Changes that arrive while a detail screen is open appear only at the next updateList.
        if (!mDetailOpen) {
            updateList();
            if (getActivity() != null) {
                ((MainViewActivity) getActivity()).refreshIndicator();
            }
        }

    }

    /**
     * The three helpers each need only a Context and send an intent carrying just its action, with
     * no extras.
     */
    public static void sendRefreshBroadcast(Context context) {
        Intent intent = new Intent(BroadcastActions.ACTION_REFRESH);
        context.sendBroadcast(intent);
    }

    public static void notifyConnectStateChanged(Context context) {
        context.sendBroadcast(new Intent(BroadcastActions.ACTION_CHAT_STATE_CHANGED));
    }

    public static void sendClearBroadcast(Context context) {
        Intent intent = new Intent(BroadcastActions.ACTION_CLEAR);
        context.sendBroadcast(intent);
    }
}
