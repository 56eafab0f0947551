/*
 * Lists the common contacts of one group for viewing or picking, and keeps the picked members in
 * step with a host activity that must implement SelectContainer.SelectContainerHost. The first
 * loadContent reads ContactCache in the background, builds the adapter, then calls syncMembers,
 * which fetches members from the server and re-reads the cache to refresh the adapter. Once
 * loaded, loadContent only re-applies the host's current selection to the rows. markSelection sets
 * selected, checked or disabled flags on fresh data depending on mode. Check events, clicks,
 * activity results and removals from the host all update selectedMembers and push it back to the
 * host, and onDetach cancels both background tasks.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.PermissionTable;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.activitys.TransferMemberActivity;
import com.velvovik.cloud.adapter.MemberAdapter;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.ContactCache;
import com.velvovik.cloud.manager.ContactMemberFetcher;
import com.velvovik.cloud.views.SelectContainer;
import com.velvovik.library.data.SelectableData;
import com.velvovik.library.data.SelectableItem;
import com.velvovik.library.data.SelectionListener;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class MemberListFragment extends LoadableFragment implements SelectContainer.SelectListener, SelectionListener {

    private ListView listView;
    private TextView emptyTextView;

    /**
     * Values in PermissionTable.typeCodes turn on multi-selection tied to the host, 15 disables
     * members already listed and opens TransferMemberActivity on click, and 3 caps the selection;
     * setParams must run before onActivityCreated, which starts the load.
     */
    private int mode = 0;
    /**
     * Passed to ContactCache.getCommonContacts by both the cache read and the sync.
     */
    private int groupId = -1;
    private MemberAdapter adapter;
    /**
     * Working copy of the selection; it is replaced from the host during loading and sent back
     * with setItems after each change.
     */
    private ArrayList<SelectableItem> selectedMembers = new ArrayList<SelectableItem>();

    /**
     * Kept only so onDetach can cancel them.
     */
    private AsyncTask loadTask, syncTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_common_fragment,   null);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadContent();
    }

    /**
     * The activity cast throws ClassCastException if the host does not implement
     * SelectContainer.SelectContainerHost; the fragment registers under its simple class name.
     */
    private void initViews(View view) {
        listView = (ListView) view.findViewById(R.id.list);
        listView.setEmptyView(view.findViewById(R.id.empty_ll));
        emptyTextView = (TextView) view.findViewById(R.id.empty);

        ((SelectContainer.SelectContainerHost) getActivity()).addListener(this, MemberListFragment.class.getSimpleName());
    }

    public void setParams(int mode, int groupId) {
        this.mode = mode;
        this.groupId = groupId;
    }


    private void syncMembers() {
        // Without a network the dialog is shown and nothing is fetched, so the rows from the cache
        // stay as they are.
        if (!CloudHelper.isNetworkAvailable()) {
            AppDialogs.showNetUnavailable();
            return;
        }

        syncTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    // A DataException is only printed and the cache is still read, so a failed
                    // fetch shows the cached members again.
                    ContactMemberFetcher.getInstance().loadCommonMembers();
                } catch (com.velvovik.library.exception.DataException e) {
                    e.printStackTrace();
                }

                // Returning null after cancellation skips the cast and adapter work in
                // onPostExecute.
                return isCancelled() ? null : ContactCache.getInstance().getCommonContacts(groupId);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                if (result != null) {
                    ArrayList<MemberData> datas = (ArrayList<MemberData>) result;
                    markSelection(datas);
                    // Only updates an adapter that already exists; creating it is left to
                    // loadContent.
                    if (adapter != null) {
                        adapter.setMembers(datas);
                        adapter.notifyDataSetChanged();
                    }
                }

                emptyTextView.setText(R.string.yk_empty_view_no_member_text);
            }
        }.execute();
    }

    @Override
    public void loadContent() {
        // The first successful load builds everything; later calls only refresh which rows are
        // selected.
        if (!loaded) {
            // While detached nothing starts and loaded stays false, so a later call tries again.
            if (isAdded()) {
                emptyTextView.setText(R.string.tip_is_loading);
                loadTask = new AsyncTask<Void, Void, Object>() {
                    @Override
                    protected Object doInBackground(Void... params) {
                        return ContactCache.getInstance().getCommonContacts(groupId);
                    }


                    @Override
                    protected void onPostExecute(Object result) {
                        super.onPostExecute(result);

                        if (isCancelled()) {
                            return;
                        }
                        if (result != null) {
                            ArrayList<MemberData> datas = (ArrayList<MemberData>) result;
                            markSelection(datas);
                            adapter = new MemberAdapter(getActivity(), datas, mode, MemberListFragment.this);
                            listView.setAdapter(adapter);
                            // loaded becomes true only for a non-null result, so a null result
                            // makes the next loadContent do a full load again.
                            loaded = true;
                            emptyTextView.setText(R.string.yk_empty_view_no_member_text);
                        }

                        // The server sync runs after every cache load, including one that returned
                        // null.
                        syncMembers();
                    }
                }.execute();
            }
        } else if (PermissionTable.typeCodes.contains(mode) && getActivity() instanceof SelectContainer.SelectContainerHost) {
            selectedMembers = ((SelectContainer.SelectContainerHost) getActivity()).getSelectedItems();
            if (adapter != null) {
                for (final SelectableItem _item : adapter.getMembers()) {
                    if (_item instanceof MemberData) {
                        final MemberData item = (MemberData) _item;
                        // For row id 7 and selected ids [3, 7], the row is cleared at 3 then
                        // selected at 7 and the loop stops, so a row ends selected only if some id
                        // matches; an empty selection clears every row.
                        if (selectedMembers.size() > 0) {
                            for (final SelectableItem _selectItem : selectedMembers) {
                                if (item.getMemberId() == ((MemberData) _selectItem).getMemberId()) {
                                    item.setSelected(true);
                                    break;
                                } else {
                                    item.setSelected(false);
                                }
                            }
                        } else {
                            item.setSelected(false);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void markSelection(ArrayList<MemberData> datas) {
        int selectId;
        // Two separate passes: ids in the host's selection set the selected flag, and ids in the
        // host's member list set the checked flag; with selection [4] and member list [9], row 4
        // is selected and row 9 checked.
        if (PermissionTable.typeCodes.contains(mode)) {
            selectedMembers = ((SelectContainer.SelectContainerHost) getActivity()).getSelectedItems();
            if (selectedMembers != null && selectedMembers.size() > 0) {
                for (final SelectableItem _item : selectedMembers) {
                    final MemberData item = (MemberData) _item;
                    for (int i = 0; i < datas.size(); i++) {
                        selectId = datas.get(i).getMemberId();
                        if (item.getMemberId() == selectId) {
                            datas.get(i).setSelected(true);
                            break;
                        }
                    }
                }
            }

            ArrayList<SelectableItem> currentList = ((SelectContainer.SelectContainerHost) getActivity()).getMemberList();
            if (currentList != null && currentList.size() > 0) {
                for (final SelectableItem _item : currentList) {
                    final MemberData item = (MemberData) _item;
                    for (int i = 0; i < datas.size(); i++) {
                        selectId = datas.get(i).getMemberId();
                        if (item.getMemberId() == selectId) {
                            datas.get(i).setChecked(true);
                            break;
                        }
                    }
                }
            }

        } else if (mode == 15) {
            // Members already in the list can not be picked again
            ArrayList<SelectableItem> currentList = ((SelectContainer.SelectContainerHost) getActivity()).getMemberList();
            for (final SelectableItem _item : currentList) {
                final MemberData item = (MemberData) _item;
                for (int i = 0; i < datas.size(); i++) {
                    selectId = datas.get(i).getMemberId();
                    if (item.getMemberId() == selectId) {
                        // Disabled rows make onMemberChecked and onMemberClick show a toast
                        // instead of acting.
                        datas.get(i).setState(MemberData.MEMBER_STATE_DISABLE);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void showLoadError() {
        // Clearing loaded makes loadContent do a full reload instead of only refreshing the
        // selection.
        if (loaded) {
            loaded = false;
        }
        loadContent();
    }

    @Override
    public void onMemberChecked(boolean checked, int position) {
        final MemberData item = (MemberData) adapter.getItem(position);
        if (item.getState() == MemberData.MEMBER_STATE_ENABLE) {
            // In mode 3, with 9 members already chosen, checking a tenth shows a toast and leaves
            // the row unchanged; unchecking works at any count.
            if (mode == 3 && checked && selectedMembers.size() >= 9) {
                ToastUtils.showToast(R.string.yk_share_file_max_tip);
            } else {
                item.setSelected(checked);

                adapter.notifyDataSetChanged();

                if (item.isSelected()) {
                    selectedMembers.add(item);
                } else {
                    selectedMembers.remove(item);
                }
                ((SelectContainer.SelectContainerHost) getActivity()).setItems(selectedMembers);
            }
        } else {
            ToastUtils.showToastMessage(String.format(getString(R.string.yk_contact_disable_member_select_tip), item.getName()));
        }
    }

    @Override
    public void onMemberClick(int position) {
        final MemberData item = (MemberData) adapter.getItem(position);
        if (item.getState() == MemberData.MEMBER_STATE_ENABLE) {
            // Enabled rows react to a click only in mode 15; the flags reuse a
            // TransferMemberActivity already in the task and close any activities above it.
            if (mode == 15) {
                Intent intent = new Intent(getActivity(), TransferMemberActivity.class);
                intent.putExtra("member_data", item);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        } else {
            ToastUtils.showToastMessage(String.format(getString(R.string.yk_contact_disable_member_select_tip), item.getName()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // For request 1019 with RESULT_OK, the returned member_datas become the whole
            // selection, and rows are re-marked with the same id match as in loadContent.
            case 1019:
                if (resultCode == Activity.RESULT_OK) {
                    final ArrayList<MemberData> datas = data.getParcelableArrayListExtra("member_datas");
                    final ArrayList<SelectableItem> datasM = new ArrayList<>();
                    datasM.addAll(datas);
                    selectedMembers = datasM;
                    if (adapter != null) {
                        for (final SelectableItem _item : adapter.getMembers()) {
                            if (_item instanceof MemberData) {
                                final MemberData item = (MemberData) _item;
                                for (final MemberData item2 : datas) {
                                    if (item.getMemberId() == item2.getMemberId()) {
                                        item.setSelected(true);
                                        break;
                                    } else {
                                        item.setSelected(false);
                                    }
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
        }

    }


    @Override
    public void onSelected(SelectableData _item) {
        // Removing a member from the host's selection unmarks its row, drops it from
        // selectedMembers and sends the new list back; nothing happens before the adapter exists.
        if (adapter != null) {
            final MemberData item = (MemberData) _item;
            adapter.deselectMember(item);
            selectedMembers.remove(_item);
            ((SelectContainer.SelectContainerHost) getActivity()).setItems(selectedMembers);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadTask != null) {
            // cancel(true) may interrupt the background work, and a cancelled AsyncTask calls
            // onCancelled instead of onPostExecute, so neither task updates views after detach.
            loadTask.cancel(true);
        }

        if (syncTask != null) {
            syncTask.cancel(true);
        }
    }
}
