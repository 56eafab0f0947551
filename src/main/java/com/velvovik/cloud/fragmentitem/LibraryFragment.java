/*
 * Lists the user's libraries grouped by enterprise, plus a shortcut group, in an expandable tree
 * backed by CloudTreeAdapter, reading mounts, enterprises and shortcuts from MountDataBaseManager.
 * loadContent builds the adapter once. Later refreshes go through updateLists, called directly,
 * after refreshFromServer reloads mounts and shortcuts on a background thread, or deferred through
 * pendingRefresh until onResume when the fragment is paused. Group expansion is tracked per
 * enterprise id in the adapter's selected-positions map, with -1 for the non-enterprise group.
 * Tapping a library opens its file list, tapping a shortcut opens the files collected under that
 * type, and the menu offers search and library creation.
 */
package com.velvovik.cloud.fragmentitem;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.CreateLibraryActivity;
import com.velvovik.cloud.activitys.FileCollectActivity;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.SearchActivity;
import com.velvovik.cloud.adapter.CloudTreeAdapter;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.views.IphoneTreeView;
import com.velvovik.library.exception.ApiException;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.Logger;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class LibraryFragment extends LoadableFragment implements ExpandableListView.OnChildClickListener {

    private IphoneTreeView treeView;
    private TextView emptyView;
    /**
     * Created only in loadContent and null until then, which updateLists and the expansion helpers
     * check.
     */
    private CloudTreeAdapter libraryAdapter;
    private MountInfo2 selectedItem;
    /**
     * Tracks onResume and onPause so refreshIfResumed can defer work while the fragment is in the
     * background.
     */
    private boolean resumed;
    /**
     * Set when a refresh arrives while paused and consumed in onResume.
     */
    private boolean pendingRefresh = false;

    /**
     * Builds the tree only on the first successful call; without account info it returns before
     * touching loaded or the menu, and later calls only rebuild the menu.
     */
    @Override
    public void loadContent() {
        if (!loaded) {
            AccountInfoData selfInfo = CloudApi.getInstance().getAccountInfo();
            if (selfInfo == null) {
                return;
            }

            ArrayList<String> favourList = selfInfo.getFavourList();
            SparseArray<ArrayList<MountInfo2>> mountArrays = MountDataBaseManager.getInstance().getMountsByEnt();
            ArrayList<EnterpriseData> enters = MountDataBaseManager.getInstance().queryEnts(true);
            ArrayList<Object> shortCuts = MountDataBaseManager.getInstance().getShortCutsRaw();

            libraryAdapter = new CloudTreeAdapter(
                    getActivity(),
                    treeView,
                    mountArrays,
                    enters,
                    shortCuts,
                    favourList);

            treeView.setAdapter(libraryAdapter);
            treeView.setOnChildClickListener(this);

            // Set before the menu is rebuilt below, since onCreateOptionsMenu inflates its items
            // only once loaded is true.
            loaded = true;
            expandAllGroups(enters, shortCuts);

            // The empty text changes from the loading tip to the no-library tip only once data is
            // in place.
            emptyView.setText(R.string.yk_library_no_file_tip);
        }
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Refreshes now when resumed; otherwise it sets the flag so onResume runs the refresh.
     */
    public void refreshIfResumed() {
        if (resumed) {
            updateLists();
            pendingRefresh = false;
        } else {
            pendingRefresh = true;
        }
    }

    /**
     * Clears loaded so loadContent rebuilds the adapter from the database instead of only
     * rebuilding the menu.
     */
    @Override
    public void showLoadError() {
        if (loaded) {
            loaded = false;
        }
        loadContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets onCreateOptionsMenu run for this fragment.
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.library_fragment, null);
        initViews(v);
        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void initViews(View v) {
        treeView = (IphoneTreeView) v.findViewById(R.id.library_list_view);
        // The header is inflated with the tree as parent for its layout params but not attached to
        // it.
        treeView.setHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.cloud_fragment_head_view, treeView, false));
        treeView.setGroupIndicator(null);

        emptyView = (TextView) v.findViewById(R.id.empty);

        // The empty view shows the loading tip until loadContent or updateLists replaces the text.
        treeView.setEmptyView(emptyView);
        emptyView.setText(R.string.tip_is_loading);

    }

    /**
     * True when at least one enterprise from queryEnts(false) allows library creation.
     */
    private boolean hasCreatableLibraries() {
        ArrayList<EnterpriseData> ents = MountDataBaseManager.getInstance().queryEnts(false);
        ArrayList<EnterpriseData> creatable = new ArrayList<>();
        for (EnterpriseData ed : ents) {
            if (ed.getEnableCreateOrg()) {
                creatable.add(ed);
            }
        }
        return creatable.size() > 0;
    }

    /**
     * Counts enterprise buckets of mounts; zero means no libraries, which hides the whole menu.
     */
    private boolean hasLibraries() {
        SparseArray<ArrayList<MountInfo2>> mountInfo2s = MountDataBaseManager.getInstance().getMountsByEnt();
        return mountInfo2s.size() > 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu appears only after loading and when libraries exist, and the create item only
        // when some enterprise allows it.
        if (loaded && hasLibraries()) {
            inflater.inflate(R.menu.menu_lib_list, menu);
            menu.findItem(R.id.btn_lib_menu_create).setVisible(hasCreatableLibraries());
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btn_lib_menu_search:
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("search_limits", 1);
                startActivity(intent);
                break;
            case R.id.btn_lib_menu_create:
                // Creation needs the network; offline it toasts and stops. The enterprise filter
                // below matches hasCreatableLibraries.
                if (!DateUtil.isNetworkAvailable()) {
                    ToastUtils.showToast(R.string.tip_net_is_not_available);
                    break;
                }

                ArrayList<EnterpriseData> ents = MountDataBaseManager.getInstance().queryEnts(false);
                ArrayList<EnterpriseData> creatableEnts = new ArrayList<>();
                for (EnterpriseData ed : ents) {
                    if (ed.getEnableCreateOrg()) {
                        creatableEnts.add(ed);
                    }
                }

                if (creatableEnts.size() > 0) {
                    showCreateLibraryChooser(creatableEnts);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // The child is either a MountInfo2 library, opened by its mount id, or an Integer collect
        // type sent to the collect screen; the click is always reported as handled.
        Object object = libraryAdapter.getChild(groupPosition, childPosition);

        if (object instanceof MountInfo2) {
            selectedItem = (MountInfo2) object;

            Intent intent = new Intent(getActivity(), FileListActivity.class);
            intent.putExtra("mount_id", selectedItem.getMountId());
            startActivity(intent);
        } else {
            int collectType = (Integer) object;
            Intent intent = new Intent(getActivity(), FileCollectActivity.class);
            intent.putExtra("collect_type", collectType);
            startActivity(intent);
        }
        return true;
    }

    public void refreshFromServer() {
        // Reloads mounts and shortcuts off the main thread; an ApiException is logged and the UI
        // update is skipped, and isAdded guards against touching a detached fragment.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean result = true;
                try {
                    CloudApi.getInstance().initMount();
                    CloudApi.getInstance().initShortCuts();
                } catch (ApiException e) {
                    Logger.logError("LibraryFragment", e.getErrorDescription());
                    result = false;
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (result && isAdded()) {
                    updateLists();
                }
            }
        }.execute();
    }

    /**
     * Re-reads the database into the existing adapter; a tree that was empty gets every group
     * expanded, otherwise each group keeps its previous state.
     */
    public void updateLists() {
        emptyView.setText(R.string.tip_is_loading);

        // Sampled before the update, so it reflects whether the tree was empty beforehand.
        boolean needExpand = emptyView.getVisibility() == View.VISIBLE;

        SparseArray<ArrayList<MountInfo2>> mountArrays = MountDataBaseManager.getInstance().getMountsByEnt();
        ArrayList<EnterpriseData> enters = MountDataBaseManager.getInstance().queryEnts(true);
        ArrayList<String> favourList = CloudApi.getInstance().getAccountInfo().getFavourList();
        ArrayList<Object> shortCuts = MountDataBaseManager.getInstance().getShortCutsRaw();

        if (libraryAdapter != null) {
            libraryAdapter.updateData(mountArrays, enters, shortCuts, favourList);
            libraryAdapter.notifyDataSetChanged();
        }

        if (needExpand) {
            expandAllGroups(enters, shortCuts);
        } else {
            restoreGroupExpansion(enters, shortCuts);
        }
        
        // The no-library tip is restored after the data and expansion are applied.
        emptyView.setText(R.string.yk_library_no_file_tip);
        getActivity().supportInvalidateOptionsMenu();
    }

    private void expandAllGroups(ArrayList<EnterpriseData> enterprises, ArrayList<Object> shortCuts) {
        // One group per enterprise plus one when shortcuts exist, so 3 enterprises with some
        // shortcuts give 4 groups, each marked 1 in the adapter and expanded.
        int groupCount = enterprises.size() + (shortCuts.size() > 0 ? 1 : 0);
        if (libraryAdapter != null) {
            for (int i = 0; i < groupCount; i++) {
                libraryAdapter.setGroupSelection(i, 1);
                treeView.expandGroup(i);
            }
            // Posted so the scroll to the top runs after the tree has laid out the expanded
            // groups.
            treeView.post(new Runnable() {
                public void run() {
                    treeView.setSelection(0);
                }
            });
        }
    }

    /**
     * Rebuilds the expansion map keyed by enterprise id: known groups keep their stored state,
     * where 1 means expanded, new groups start expanded, and ids of groups no longer present are
     * dropped.
     */
    private void restoreGroupExpansion(ArrayList<EnterpriseData> enters, ArrayList<Object> shortCuts) {
        int groupCount = enters.size() + (shortCuts.size() > 0 ? 1 : 0);
        if (libraryAdapter != null) {
            HashMap<Integer, Integer> selPositions = libraryAdapter.getSelectedPositions();

            HashMap<Integer, Integer> newSelPositions = new HashMap<>();
            for (int i = 0; i < groupCount; i++) {
                Object object = libraryAdapter.getGroup(i);
                int entId;
                if (object instanceof EnterpriseData) {
                    entId = ((EnterpriseData) object).getEntId();
                } else {
                    entId = -1;
                }

                if (selPositions.containsKey(entId)) {
                    if (selPositions.get(entId) == 1) {
                        treeView.expandGroup(i);
                    } else {
                        treeView.collapseGroup(i);
                    }
                    newSelPositions.put(entId, selPositions.get(entId));
                } else {
                    newSelPositions.put(entId, 1);
                    treeView.expandGroup(i);
                }

            }
            libraryAdapter.setSelectedPositions(newSelPositions);
        }
    }

    public static void sendRefreshBroadcast(Context context, boolean local) {
        // Sends without a mount id.
        sendRefreshBroadcast(context, local, 0);
    }

    public static void sendRefreshBroadcast(Context context, boolean local, int orgId) {
        Intent intent = new Intent(BroadcastActions.ACTION_LIBRARY_REFRESH);
        intent.putExtra("extra_local_page_refresh", local);
        // A mount id is added only when positive, so 0 means no particular library.
        if (orgId > 0) {
            intent.putExtra("mount_id", orgId);
        }
        context.sendBroadcast(intent);
    }

    /**
     * get(0) needs at least one enterprise, which the caller guarantees; with exactly one the
     * chooser is skipped.
     */
    private void showCreateLibraryChooser(final ArrayList<EnterpriseData> enterprises) {
        if (enterprises.size() <= 1) {
            startCreateLibrary(enterprises.get(0).getEntId());
            return;
        }

        BottomSheet libSelSheet = new BottomSheet.Builder(getActivity())
                .title(R.string.lib_menu_create)
                .sheet(R.menu.menu_sheet_empty)
                .listener(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startCreateLibrary(which);
                    }
                })
                .build();
        Menu menu = libSelSheet.getMenu();

        // 菜单项 id 即企业 id，点击时作为 which 传回
        for (EnterpriseData e : enterprises) {
            menu.add(Menu.NONE, e.getEntId(), Menu.NONE, e.getEntName());
        }
        libSelSheet.show();
    }

    private void startCreateLibrary(int entId) {
        Intent intent = new Intent(getActivity(), CreateLibraryActivity.class);
        intent.putExtra("ent_id", entId);
        startActivity(intent);
    }

    /**
     * A refresh requested while paused runs here; resumed is set first so refreshIfResumed takes
     * its direct path.
     */
    @Override
    public void onResume() {
        super.onResume();

        resumed = true;
        if (pendingRefresh) {
            refreshIfResumed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, refreshIfResumed only sets pendingRefresh.
        resumed = false;
    }
}
