/*
 * Provides a search screen that runs either as an overview of several categories (search type -1)
 * or as a full list of one category, using a keyword from the launching intent or the action-bar
 * edit box. Each call to search() cancels running work, clears old overview rows and then starts
 * background queries on local databases and server requests chosen by searchLimits. Results come
 * back through onPostExecute or serverCallback into the show*Results methods, which either append
 * a title, up to three rows, a "see more" link and a separator to contentLayout, or fill a
 * reusable adapter on listView. A tap on any result goes through openResult, which first blocks
 * expired enterprises and then opens the matching screen. For a file, it first lists the file's
 * directory on the server and lets this activity's own onResponse open it.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.adapter.DepartmentListAdapter;
import com.velvovik.cloud.adapter.FileListAdapter2;
import com.velvovik.cloud.adapter.MemberListAdapter;
import com.velvovik.cloud.adapter.MountAdapter;
import com.velvovik.cloud.adapter.SearchChatAdapter;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.DirectoryData;
import com.velvovik.cloud.data.EnterpriseData;
import com.velvovik.cloud.data.FileData3;
import com.velvovik.cloud.data.FileListResponse;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.GroupListData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MemberListData;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.manager.ContactCache;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.views.SearchItemViewFactory;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.image.ImageFetcher;
import com.velvovik.library.util.DateUtil;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class SearchActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, MemberListAdapter.OnMemberClickListener, HttpEngine.ResponseCallback {
    /**
     * Mount that file searches are scoped to; 0 means the whole library, which also switches the
     * hint texts and is the only case in which mounts are searched.
     */
    private int mountId;
    /**
     * Selects which searches search() starts: 1 files and mounts, 2 members and dialog messages, 3
     * members and groups; any other value starts nothing and leaves the hint empty.
     */
    private int searchLimits;
    private ListView listView;
    /**
     * -1 builds the multi-category overview in contentLayout; any other value is the single
     * category shown in listView (0 files, 1 dialog messages, 2 members, 3 mounts, 5 groups), as
     * passed by the "see more" launches below.
     */
    private int searchType;
    /**
     * Enterprise that member and group searches are limited to; when it is 0 the member search
     * runs once per enterprise and no group request is sent.
     */
    private int entId;

    /**
     * Builds the overview rows; search() keeps its keyword equal to this.keyword.
     */
    private SearchItemViewFactory searchItemFactory;
    /**
     * Exists only in overview mode; in single mode it stays null and is never touched because
     * every use checks searchType == -1.
     */
    private LinearLayout contentLayout;
    /**
     * All task fields are kept so cancelTasks can stop them before a new keyword is searched.
     */
    private AsyncTask fileSearchTask;
    private AsyncTask dialogSearchTask;
    private MountAdapter mountAdapter;
    private FileListAdapter2 fileAdapter;
    private SearchChatAdapter dialogAdapter;
    private MemberListAdapter memberAdapter;
    private String keyword;
    private AsyncTask netFileTask;
    private AsyncTask localContactTask;
    private DepartmentListAdapter groupAdapter;
    private EditText searchEdit;
    /**
     * One server member request per enterprise when no enterprise is set; cancelTasks cancels them
     * and nulls the list.
     */
    private ArrayList<AsyncTask> pendingTasks;
    private ImageFetcher imageLoader;
    private AsyncTask groupSearchTask;
    /**
     * Directory-listing request started by tapping a file; unlike the search tasks, it is only
     * cancelled in onDestroy.
     */
    private AsyncTask entityTask;

    /**
     * True while a member or group search is outstanding; resetEmptyView reads it when
     * searchLimits is 2.
     */
    private boolean searching;
    /**
     * True while the local dialog-message query runs; read together with searching in
     * resetEmptyView.
     */
    private boolean searchingDialogs;
    private TextView emptyTipView;
    private TextView emptyTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Images are fetched at the list item image size and kept in a thumbnail cache folder,
        // with default icons for file types that have no image.
        imageLoader = new ImageFetcher(this,getResources().getDimensionPixelSize(R.dimen.list_item_image_size));
        imageLoader.addImageCache(this,".thumbnail/");
        imageLoader.setDefaultIcons(R.drawable.ic_ai,R.drawable.ic_psd,R.drawable.ic_image);

        Intent intent = getIntent();
        // Defaults: a missing search_limits (0) starts no search, and a missing search_type (-1)
        // selects the overview layout.
        searchLimits = intent.getIntExtra("search_limits", 0);
        mountId = intent.getIntExtra("mount_id",0);
        searchType = intent.getIntExtra("search_type",-1);
        keyword = intent.getStringExtra("keyword");
        entId = intent.getIntExtra("ent_id", 0);

        // Must run before search(), which uses searchEdit, emptyTextView, searchItemFactory and,
        // in overview mode, contentLayout.
        initViews();

        // Only single-category launches, which come from "see more" links, search at once; the
        // overview waits for typing. Setting the text afterwards also fires the text watcher from
        // initViews, which calls search again with the same keyword.
        if(searchType > -1){
            search(keyword);
            searchEdit.setText(keyword);
        }

    }

    /**
     * Chooses between two layouts: overview rows added by hand to content_ll, or a ListView whose
     * empty view holds the status and tip texts.
     */
    private void initViews() {
        if (searchType == -1) {
            setContentView(R.layout.search_all_layout);
            contentLayout = (LinearLayout) findViewById(R.id.content_ll);
            emptyTextView = (TextView)findViewById(R.id.yk_search_empty_view_text_tv);
            emptyTipView = (TextView)findViewById(R.id.yk_search_empty_view_tip_tv);
        } else {
            setContentView(R.layout.search_single_layout);
            listView = (ListView) findViewById(R.id.list);
            View emptyView = findViewById(R.id.yk_search_empty_view_rl);
            emptyTextView = (TextView)emptyView.findViewById(R.id.yk_search_empty_view_text_tv);
            emptyTipView = (TextView)emptyView.findViewById(R.id.yk_search_empty_view_tip_tv);
            listView.setEmptyView(emptyView);
        }

        // The search box lives in a custom action-bar view, so its listeners are attached here
        // rather than on the content layout.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.search_edit_layout);
        searchEdit = (EditText) getSupportActionBar().getCustomView().findViewById(R.id.search_stick_edit);
        searchEdit.setOnKeyListener(keyListener);
        searchEdit.setOnEditorActionListener(editorActionListener);
        // Every edit starts a new search; because search() first cancels running tasks, only the
        // latest text produces results.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the box rather than the watcher's argument; this local shadows the keyword
                // field, which search() then updates.
                String keyword = searchEdit.getText().toString();
                search(keyword);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Hint follows searchLimits; unlisted values leave it empty.
        String hint = "";
        switch (searchLimits) {
            case 1:
                hint = mountId == 0 ? getString(R.string.global_search_library_file_hint) : getString(R.string.global_search_file_hint);
                break;
            case 2:
                hint = getString(R.string.global_search_dialog_hint);
                break;
            case 3:
                hint = getString(R.string.global_search_members_or_groups_hint);
                break;
        }

        searchEdit.setHint(hint);
        // Before anything is typed, the empty view shows the description for the current search
        // scope.
        showEmptyHint();

        // Starts with the intent keyword, which is null when none was passed; search() replaces it
        // before any rows are built.
        searchItemFactory = new SearchItemViewFactory(keyword);
    }

    /**
     * Enter on key-up hides the keyboard and searches; returning false leaves the event unconsumed
     * so other handlers still see it.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                DateUtil.hideKeyboard(SearchActivity.this);
                search(((TextView) v).getText().toString());
            }
            return false;
        }
    };

    /**
     * The IME search action hides the keyboard, searches and consumes the action; every other
     * action is left to the default handling.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                DateUtil.hideKeyboard(SearchActivity.this);
                search(v.getText().toString());
                return true;
            }
            return false;
        }
    };

    /**
     * A null list changes nothing, so the "searching" text stays; any non-null list, even an empty
     * one, resets the empty view first.
     */
    private void showFileResults(ArrayList<FileData3> result) {
        if (result != null) {
            resetEmptyView();
            ArrayList<FileData3> resultData = new ArrayList<FileData3>();
            // Overview: the server result is trimmed to its first three items, and more than three
            // adds a link. Example: 5 files give end = 3, three rows and a "see more" row.
            if (searchType == -1) {
                int size = result.size();
                // An empty result adds no section at all, not even its title.
                if (size == 0) {//如果为0不显示类型title
                    return;
                }
                int end = Math.min(size, 3);
                for (int i = 0; i < end; i++) {
                    resultData.add(result.get(i));
                }
                boolean needMore = size > 3;
                contentLayout.addView(searchItemFactory.createItemView(this, 3, 0, getString(R.string.title_file), imageLoader));
                for (int i = 0; i < resultData.size(); i++) {
                    // Rows read result.get(i); since resultData is a prefix of result, these are
                    // the same first three items.
                    View item = searchItemFactory.createItemView(this, 0, i, result.get(i), imageLoader);
                    // Overview rows are clicked through onClick, which opens whatever the row's
                    // tag holds.
                    item.setOnClickListener(this);
                    contentLayout.addView(item);
                }
                if (needMore) {
                    // "See more" reopens this screen for files only (type 0, limits 1) with the
                    // same mount, so searchLocal skips the mount query.
                    View seeMore = searchItemFactory.createItemView(this, 4, 0, String.format(getString(R.string.search_more), getString(R.string.title_file)), null);
                    contentLayout.addView(seeMore);
                    seeMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
                            intent.putExtra("keyword", keyword);
                            intent.putExtra("search_type", 0);
                            intent.putExtra("mount_id", mountId);
                            intent.putExtra("search_limits", 1);
                            startActivity(intent);
                        }
                    });
                }
                // A separator closes each section so the next category starts apart.
                contentLayout.addView(LayoutInflater.from(this).inflate(R.layout.separate_item, null));
            } else {
                // The category header is added once, before the adapter is first set, which older
                // ListView versions require; later searches reuse the same header.
                if (listView.getHeaderViewsCount() == 0) {
                    View header = getLayoutInflater().inflate(R.layout.search_header, null);
                    TextView textView = (TextView) header.findViewById(R.id.search_header_type_name);
                    textView.setText(R.string.title_file);
                    listView.addHeaderView(header);
                }
                // The adapter is created on the first result and then only refilled, so the list
                // keeps one adapter across keystrokes.
                if (fileAdapter == null) {
                    fileAdapter = new FileListAdapter2(this, result, listView, imageLoader, null);
                    listView.setAdapter(fileAdapter);
                } else {
                    fileAdapter.setFiles(result);
                    fileAdapter.notifyDataSetChanged();
                }
                // The adapter receives the current keyword on every update, not only at creation.
                fileAdapter.setKeyword(this.keyword);
                listView.setOnItemClickListener(this);
            }
        }
    }

    /**
     * In overview mode the query asks for 4 rows, so exactly 4 means more than three matched.
     * Example: 4 results drop index 3 and show three rows plus "see more"; 3 results show three
     * rows with no link.
     */
    private void showDialogResults(ArrayList<DialogMessageData> result) {
        if (result != null) {
            resetEmptyView();
            if (searchType == -1) {
                int size = result.size();
                if (size == 0) {
                    return;
                }
                boolean needMore = size == 4;//超过3个
                if (needMore) {
                    // This mutates the caller's list, which is only used here.
                    result.remove(3);//删除多查询的一个
                }
                contentLayout.addView(searchItemFactory.createItemView(this, 3, 1, getString(R.string.yk_search_dialog_message_content), null));
                for (int i = 0; i < result.size(); i++) {
                    View item = searchItemFactory.createItemView(this, 1, i, result.get(i), null);
                    item.setOnClickListener(this);
                    contentLayout.addView(item);
                }
                if (needMore) {
                    View seeMore = searchItemFactory.createItemView(this, 4, 1, String.format(getString(R.string.search_more), getString(R.string.yk_search_dialog_message_content)), null);
                    contentLayout.addView(seeMore);
                    seeMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
                            intent.putExtra("keyword", keyword);
                            // Type 1 with limits 2 makes search() run searchDialogs only, since
                            // searchFiles needs type -1 or 2.
                            intent.putExtra("search_type", 1);
                            intent.putExtra("search_limits", 2);
                            startActivity(intent);
                        }
                    });
                }
                contentLayout.addView(LayoutInflater.from(this).inflate(R.layout.separate_item, null));
            } else {
                if (listView.getHeaderViewsCount() == 0) {
                    View header = getLayoutInflater().inflate(R.layout.search_header, null);
                    TextView textView = (TextView) header.findViewById(R.id.search_header_type_name);
                    textView.setText(R.string.yk_search_dialog_message_content);
                    listView.addHeaderView(header);
                }
                if (dialogAdapter == null) {
                    // The keyword is passed at creation and set again on later updates before the
                    // items change.
                    dialogAdapter = new SearchChatAdapter(result, this,this.keyword);
                    listView.setAdapter(dialogAdapter);
                } else {
                    dialogAdapter.setKeyword(this.keyword);
                    dialogAdapter.setItems(result);
                    dialogAdapter.notifyDataSetChanged();
                }
                listView.setOnItemClickListener(this);
            }
        }
    }

    /**
     * Called once per enterprise that has matches, so the overview gets one titled section per
     * enterprise; enterpriseData must be non-null there because its name titles the section.
     */
    private void showMemberResults(ArrayList<MemberData> result, EnterpriseData enterpriseData) {
        if (result != null) {
            resetEmptyView();
            if (searchType == -1) {
                int size = result.size();
                if (size == 0) {
                    return;
                }
                // Same four-row trick as the dialog results: a fourth row only signals that more
                // exist and is removed.
                boolean needMore = size == 4;//超过3个
                if (needMore) {
                    result.remove(3);//删除多查询的一个
                }
                contentLayout.addView(searchItemFactory.createItemView(this, 3, 2, enterpriseData.getEntName(), null));
                for (int i = 0; i < result.size(); i++) {
                    View member = searchItemFactory.createItemView(this, 2, i, result.get(i), null);
                    // Members whose state is not enabled are marked activated, so their row can be
                    // styled differently.
                    if(result.get(i).getState() == MemberData.MEMBER_STATE_ENABLE){
                        member.setActivated(false);
                    }else{
                        member.setActivated(true);
                    }
                    member.setOnClickListener(this);
                    contentLayout.addView(member);
                }
                if (needMore) {
                    // The enterprise id rides on the link's tag; the click copies it into entId
                    // and opens a member-only list (type 2, limits 3) for that one enterprise,
                    // where groups are skipped.
                    View seeMore = searchItemFactory.createItemView(this, 4, enterpriseData.getEntId(), String.format(getString(R.string.search_more), getString(R.string.title_member)), null);
                    seeMore.setTag(enterpriseData.getEntId());
                    contentLayout.addView(seeMore);
                    seeMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            entId = (int) v.getTag();
                            Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
                            intent.putExtra("keyword", keyword);
                            intent.putExtra("ent_id", entId);
                            intent.putExtra("search_type", 2);
                            intent.putExtra("search_limits", 3);
                            startActivity(intent);
                        }
                    });
                }
                contentLayout.addView(LayoutInflater.from(this).inflate(R.layout.separate_item, null));
            } else {
                if (listView.getHeaderViewsCount() == 0) {
                    View header = getLayoutInflater().inflate(R.layout.search_header, null);
                    TextView textView = (TextView) header.findViewById(R.id.search_header_type_name);
                    textView.setText(R.string.title_member);
                    listView.addHeaderView(header);
                }
                // No item listener is set here; member taps arrive through onMemberClick, because
                // this activity is passed to the adapter as its listener.
                if (memberAdapter == null) {
                    memberAdapter = new MemberListAdapter(this, result, 2, this);
                    memberAdapter.setKeyword(this.keyword);
                    listView.setAdapter(memberAdapter);
                } else {
                    memberAdapter.setKeyword(this.keyword);
                    memberAdapter.setItems(result);
                    memberAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Group responses are not limited by the request, so the first three are copied and any larger
     * count adds a link, as for files.
     */
    private void showGroupResults(ArrayList<GroupData> result) {
        if (result != null) {
            resetEmptyView();
            ArrayList<GroupData> resultData = new ArrayList();
            if (searchType == -1) {
                int size = result.size();
                if (size == 0) {//如果为0不显示类型title
                    return;
                }
                int end = Math.min(size, 3);
                for (int i = 0; i < end; i++) {
                    resultData.add(result.get(i));
                }
                boolean needMore = size > 3;
                contentLayout.addView(searchItemFactory.createItemView(this, 3, 5, getString(R.string.yk_contact_search_title_group), null));
                for (int i = 0; i < resultData.size(); i++) {
                    // Unlike showFileResults, the rows are built from the copied prefix.
                    View item = searchItemFactory.createItemView(this, 13, i, resultData.get(i), null);
                    item.setOnClickListener(this);
                    contentLayout.addView(item);
                }
                if (needMore) {
                    View seeMore = searchItemFactory.createItemView(this, 4, 5, String.format(getString(R.string.search_more), getString(R.string.yk_contact_search_title_group)), null);
                    contentLayout.addView(seeMore);
                    seeMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
                            intent.putExtra("keyword", keyword);
                            // Passes the current entId, which searchGroups needs to be positive to
                            // send a request in the new screen.
                            intent.putExtra("ent_id", entId);
                            intent.putExtra("search_type", 5);
                            intent.putExtra("search_limits", 3);
                            startActivity(intent);
                        }
                    });
                }
                contentLayout.addView(LayoutInflater.from(this).inflate(R.layout.separate_item, null));
            } else {
                if (listView.getHeaderViewsCount() == 0) {
                    View header = getLayoutInflater().inflate(R.layout.search_header, null);
                    TextView textView = (TextView) header.findViewById(R.id.search_header_type_name);
                    textView.setText(R.string.yk_contact_search_title_group);
                    listView.addHeaderView(header);
                }
                if (groupAdapter == null) {
                    // Created with an empty second map; later updates also pass an empty map.
                    groupAdapter = new DepartmentListAdapter(this, result, new SparseArray<>(), 2);
                    groupAdapter.setKeyword(this.keyword);
                    listView.setAdapter(groupAdapter);
                    // The item listener is set once with the adapter and stays for later updates.
                    listView.setOnItemClickListener(this);
                } else {
                    groupAdapter.setKeyword(this.keyword);
                    groupAdapter.updateData(result, new SparseArray<String>());
                    groupAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Same four-row detection as dialogs and members; mounts come only from the local database.
     */
    private void showMountResults(ArrayList<MountInfo2> result) {
        if (result != null) {
            resetEmptyView();
            if (searchType == -1) {
                int size = result.size();
                if (size == 0) {
                    return;
                }
                boolean needMore = size == 4;//超过3个
                if (needMore) {
                    result.remove(3);//删除多查询的一个
                }
                contentLayout.addView(searchItemFactory.createItemView(this, 3, 3, getString(R.string.title_mount), null));
                for (int i = 0; i < result.size(); i++) {
                    View item = searchItemFactory.createItemView(this, 5, i, result.get(i), null);
                    item.setOnClickListener(this);
                    contentLayout.addView(item);
                }
                if (needMore) {
                    View seeMore = searchItemFactory.createItemView(this, 4, 3, String.format(getString(R.string.search_more), getString(R.string.title_mount)), null);
                    contentLayout.addView(seeMore);
                    seeMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
                            // Type 3 with limits 1 and no mount id gives mountId 0, the only case
                            // in which searchLocal queries mounts, while the file query is
                            // skipped.
                            intent.putExtra("search_type", 3);
                            intent.putExtra("keyword", keyword);
                            intent.putExtra("search_limits", 1);
                            startActivity(intent);
                        }
                    });
                }
                contentLayout.addView(LayoutInflater.from(this).inflate(R.layout.separate_item, null));
            } else {
                if (listView.getHeaderViewsCount() == 0) {
                    View header = getLayoutInflater().inflate(R.layout.search_header, null);
                    TextView textView = (TextView) header.findViewById(R.id.search_header_type_name);
                    textView.setText(R.string.title_mount);
                    listView.addHeaderView(header);
                }
                if (mountAdapter == null) {
                    // Later searches only swap items and keyword on this adapter.
                    mountAdapter = new MountAdapter(result, this,keyword);
                    listView.setAdapter(mountAdapter);
                    listView.setOnItemClickListener(this);
                } else {
                    mountAdapter.setKeyword(keyword);
                    mountAdapter.setItems(result);
                    mountAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Steps: cancel old tasks, clear overview rows, then either show the hint or start new
     * searches. keyword must be non-null because it is trimmed.
     */
    private void search(String keyword) {
        cancelTasks();
        if (searchType == -1) {
            contentLayout.removeAllViews();
        }

        // A blank or whitespace-only keyword shows the hint and leaves this.keyword unchanged.
        if (TextUtils.isEmpty(keyword.trim())) {
            showEmptyHint();
        } else {
            // This text stays until a results method calls resetEmptyView.
            emptyTextView.setText(R.string.tip_is_searching);
            // Stored before any task starts, because the tasks and callbacks read this.keyword,
            // not the argument.
            this.keyword = keyword;
            searchItemFactory.setKeyword(keyword);
            // Unlisted searchLimits values start no search, leaving the "searching" text in place.
            switch (searchLimits) {
                case 1:
                    searchLocal();
                    break;
                case 2:
                    searchFiles();
                    searchDialogs();
                    break;
                case 3:
                    searchFiles();
                    searchGroups();
                    break;
            }
        }
    }

    /**
     * Searches enterprise members, whose results go to showMemberResults; it runs only in the
     * overview or the member list. Offline it uses the local contact cache, and online it asks the
     * server.
     */
    private void searchFiles() {
        if (searchType == -1 || searchType == 2) {
            if (!CloudHelper.isNetAvailable()) {
                netFileTask = new AsyncTask<Void, Void, Object>() {
                    @Override
                    protected Object doInBackground(Void... params) {
                        // Set on the background thread; onPostExecute clears it.
                        searching = true;
                        if (entId > 0) {
                            // Limit 4 in the overview (three shown plus one to detect more), 100
                            // in the full list. One enterprise returns a list; otherwise a
                            // SparseArray keyed by enterprise id is built from every enterprise
                            // queryEnts(false) returns.
                            return ContactCache.getInstance().searchCommonContacts(keyword, searchType == -1 ? 4 : 100, entId);
                        } else {
                            ArrayList<EnterpriseData> enterpriseDatas = MountDataBaseManager.getInstance().queryEnts(false);
                            SparseArray<ArrayList<MemberData>> results = new SparseArray<ArrayList<MemberData>>();
                            for (int i = 0; i < enterpriseDatas.size(); i++) {
                                // This local shadows the entId field only inside the loop.
                                int entId = enterpriseDatas.get(i).getEntId();
                                results.put(entId, ContactCache.getInstance().searchCommonContacts(keyword, searchType == -1 ? 4 : 100, entId));
                            }
                            return results;
                        }
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        searching = false;
                        if (o != null) {
                            // Chooses how to cast the result with the same field test
                            // doInBackground used, so both must see the same entId.
                            if (SearchActivity.this.entId > 0) {
                                EnterpriseData enterpriseData = MountDataBaseManager.getInstance().getEnt(entId);
                                ArrayList<MemberData> result = (ArrayList<MemberData>) o;
                                showMemberResults(result, enterpriseData);
                            } else {
                                SparseArray<ArrayList<MemberData>> results = (SparseArray<ArrayList<MemberData>>) o;
                                for (int i = 0; i < results.size(); i++) {
                                    int entId = results.keyAt(i);
                                    EnterpriseData enterpriseData = MountDataBaseManager.getInstance().getEnt(entId);
                                    ArrayList<MemberData> result = results.get(entId);
                                    // Enterprises without matches get no section.
                                    if (result.size() > 0) {
                                        showMemberResults(result, enterpriseData);
                                    }
                                }
                            }
                        }
                    }
                }.execute();
            } else {
                // Online, each request reports to serverCallback under request code 193; each
                // response draws its own enterprise section.
                searching = true;
                if (entId > 0) {
                    netFileTask = CloudApi.getInstance().searchEntMembersAsync(entId, 0, keyword, searchType == -1 ? 4 : 100, serverCallback);
                } else {
                    // A fresh list replaces the old one, which cancelTasks has already cancelled
                    // and cleared.
                    pendingTasks = new ArrayList<AsyncTask>();
                    ArrayList<EnterpriseData> enterpriseDatas = MountDataBaseManager.getInstance().queryEnts(false);
                    for (int i = 0; i < enterpriseDatas.size(); i++) {
                        int entId = enterpriseDatas.get(i).getEntId();
                        AsyncTask task = CloudApi.getInstance().searchEntMembersAsync(entId, 0, keyword, searchType == -1 ? 4 : 100, serverCallback);
                        pendingTasks.add(task);
                    }
                }
            }
        }
    }

    /**
     * Group search is server-only and needs a positive entId; the flag is set even when no request
     * is sent.
     */
    private void searchGroups() {
        if (searchType == -1 || searchType == 5) {
            searching = true;
            if (entId > 0) {
                groupSearchTask = CloudApi.getInstance().searchGroupsAsync(entId, keyword, serverCallback);
            }
        }
    }

    /**
     * Files come from the server (request 116), limited to mountId, for the overview or the file
     * list. Mounts whose organisation name matches come from the local database, only library-wide
     * in the overview or the mount list.
     */
    private void searchLocal() {
        if (searchType == -1 || searchType == 0)
            fileSearchTask = CloudApi.getInstance().searchFilesAsync(serverCallback, this.keyword, this.mountId);

        if (this.mountId == 0 && (searchType == -1 || searchType == 3)) {
            localContactTask = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... params) {
                    // Same 4/100 limit as members, matching the size == 4 check in
                    // showMountResults.
                    return MountDataBaseManager.getInstance().searchMountsByOrgName(keyword, searchType == -1 ? 4 : 100);
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    ArrayList<MountInfo2> result = (ArrayList<MountInfo2>) o;
                    showMountResults(result);
                }
            }.execute();
        }
    }

    /**
     * Dialog messages come only from the local chat database, with the same 4/100 limit; the flag
     * is raised and cleared around the query.
     */
    private void searchDialogs() {
        if (searchType == -1 || searchType == 1) {
            dialogSearchTask = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... params) {
                    searchingDialogs = true;
                    ChatDataBaseManager cmdm = ChatDataBaseManager.getInstance();
                    return cmdm.searchMessages(searchType == -1 ? 4 : 100, keyword);
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    searchingDialogs = false;
                    ArrayList<DialogMessageData> result = (ArrayList<DialogMessageData>) o;
                    showDialogResults(result);
                }
            }.execute();
        }
    }

    /**
     * Hides the tip and shows the description for the current scope; unlisted searchLimits values
     * keep whatever text is there.
     */
    private void showEmptyHint() {
        emptyTipView.setVisibility(View.GONE);
        switch (searchLimits) {
            case 1:
                if (mountId == 0) {
                    emptyTextView.setText(R.string.search_file_library_empty_description);
                } else {
                    emptyTextView.setText(R.string.search_file_empty_description);
                }
                break;
            case 2:
                emptyTextView.setText(R.string.search_dialog_empty_description);
                break;
            case 3:
                emptyTextView.setText(R.string.search_members_or_groups_empty_description);
                break;
        }
    }

    /**
     * With limits 2, two searches run together; while either flag is set, the "searching" text
     * stays, so the first search to finish doesn't show "no results" too early. Every other scope
     * switches at once.
     */
    private void resetEmptyView() {
        switch (searchLimits){
            case 2:
                if(searching || searchingDialogs){
                    return;
                }
        }
        // This sets the no-result text and tip; in single mode the ListView shows them only while
        // the adapter is empty.
        emptyTextView.setText(R.string.yk_search_empty_view_text);
        emptyTipView.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onDestroy() {
        // Closes the image cache, stops a pending file-open request and all search tasks before
        // the activity goes away.
        if (imageLoader != null) {
            imageLoader.closeCache();
        }
        if (entityTask != null) {
            entityTask.cancel(true);
        }
        cancelTasks();
        super.onDestroy();
    }

    /**
     * cancel(true) may interrupt running work; an AsyncTask cancelled this way runs onCancelled
     * instead of onPostExecute, so its results are not drawn. Cancelling a finished task has no
     * effect.
     */
    private void cancelTasks() {
        if (fileSearchTask != null)
            fileSearchTask.cancel(true);
        if (dialogSearchTask != null)
            dialogSearchTask.cancel(true);
        if (netFileTask != null)
            netFileTask.cancel(true);
        if (localContactTask != null)
            localContactTask.cancel(true);
        if (groupSearchTask != null)
            groupSearchTask.cancel(true);
        if (pendingTasks != null) {
            for (AsyncTask task : pendingTasks) {
                task.cancel(true);
            }
            // The list is dropped so the next online member search builds a new one.
            pendingTasks = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (imageLoader != null) {
            // Lets image loading run again after onPause told it to exit early.
            imageLoader.setExitTasksEarly(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (imageLoader != null) {
            // On pause, pending image work is released and told to stop early, and the cache is
            // written out.
            imageLoader.setPauseWork(false);
            imageLoader.setExitTasksEarly(true);
            imageLoader.flushCache();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object data = parent.getItemAtPosition(position);
        openResult(data);
    }

    @Override
    public void onClick(View v) {
        openResult(v.getTag());
    }

    /**
     * Works in two passes: first finds the enterprise behind the item, and if that enterprise has
     * expired, shows a dialog and opens nothing; then opens the screen for the item's type. Items
     * with no enterprise (id 0) skip the check.
     */
    private void openResult(Object data) {
        int entId = 0;
        if (data instanceof MemberData) {
            entId = ((MemberData) data).getEntId();
        } else if (data instanceof FileData3) {
            FileData3 fileData = (FileData3) data;
            // Files carry only a mount id, so their enterprise comes from the mount table.
            entId = MountDataBaseManager.getInstance().getEntIdByMountId(fileData.getMountId());
        } else if (data instanceof DialogMessageData) {
            DialogMessageData dialogMessageData = (DialogMessageData) data;
            DialogData dialogData = ChatDataBaseManager.getInstance().getDialogById(dialogMessageData.getDialogId());
            // Remind dialogs leave entId at 0, so they are never blocked by the expiry check.
            if (!dialogData.getType().equals("remind")) {
                entId = dialogData.getEntId();
            }
        } else if (data instanceof MountInfo2) {
            entId = ((MountInfo2) data).getEntId();
        } else if (data instanceof GroupData) {
            entId = ((GroupData) data).getEntId();
        }
        if (entId > 0) {
            EnterpriseData enterpriseData = MountDataBaseManager.getInstance().getEnt(entId);
            // The trial flag picks between the trial and product expiry messages; both name the
            // enterprise.
            boolean isTrial = enterpriseData.getTrial() == 1;
            boolean isOverDate = enterpriseData.getExpired() == 1;
            String entName = enterpriseData.getEntName();
            if (isOverDate) {
                AppDialogs.showExpiredDialog(isTrial ? getString(R.string.yk_trial_expired_empty_view_text, entName) : getString(R.string.yk_product_expired_empty_view_text, entName));
                return;
            }
        }
        if (data instanceof MemberData) {
            MemberData memberData = (MemberData) data;
            Intent intent = new Intent(this, MemberDetailActivity.class);
            intent.putExtra("member_data", memberData);
            intent.putExtra("ent_id",memberData.getEntId());
            // Request 1217 lets onActivityResult run the search again when the member screen
            // returns RESULT_OK.
            startActivityForResult(intent, 1217);
        } else if (data instanceof FileData3) {
            FileData3 fileData = (FileData3) data;
            ToastUtils.showLoadingDialog(this, getString(R.string.tip_is_handling), this.entityTask);
            // The file's directory is listed on the server with this activity as callback; its
            // onResponse then decides whether the file can be opened.
            entityTask = CloudApi.getInstance().listFilesAsync(this, fileData.getMountId(), fileData.getFullpath(), fileData.getDir(), 2, null);
        } else if (data instanceof DialogMessageData) {
            DialogMessageData dialogMessageData = (DialogMessageData) data;
            DialogData dialogData = ChatDataBaseManager.getInstance().getDialogById(dialogMessageData.getDialogId());
            // Remind dialogs open a reminder screen and the rest open the chat screen; both
            // receive the message dateline and are flagged as redirects.
            if (dialogData.getType().equals("remind")) {
                Intent intent = new Intent(this, FileRemindActivity.class);
                intent.putExtra("dialog_data", dialogData);
                intent.putExtra("need_clear_when_finish", false);
                intent.putExtra("dateline", dialogMessageData.getDateline());
                intent.putExtra("is_redirect", true);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, DialogMessageActivity.class);
                intent.putExtra("dateline", dialogMessageData.getDateline());
                intent.putExtra("need_clear_when_finish", false);
                intent.putExtra("is_redirect", true);
                intent.putExtra("dialog_data", dialogData);
                startActivity(intent);
            }
        } else if (data instanceof MountInfo2) {
            MountInfo2 mountData = (MountInfo2) data;
            Intent intent = new Intent(SearchActivity.this, FileListActivity.class);
            intent.putExtra("mount_id", mountData.getMountId());
            startActivity(intent);
        } else if (data instanceof GroupData) {
            GroupData groupData = (GroupData) data;
            Intent intent = new Intent(this, EntDepartmentActivity.class);
            intent.putExtra("group_data", groupData);
            // Passes this screen's entId field, not the group's own enterprise id.
            intent.putExtra("ent_id",this.entId);
            intent.putExtra("is_contact_group_search", true);
            startActivity(intent);
        }
    }

    @Override
    public void onResponse(int requestCode, Object result, int responseCode) {
        if (responseCode == 1) {
            ToastUtils.dismissLoadingDialog(this);
            ToastUtils.showToast(R.string.tip_net_is_not_available);
        } else if (requestCode == 124) {
            ToastUtils.dismissLoadingDialog(this);
            if (result != null) {
                DirectoryData dirData = (DirectoryData) result;
                if (dirData.getCode() == 200) {
                    if (dirData.getPermissions().canRead() || dirData.getPermissions().canPreview()) {//拥有可读权限才能进行跳转
                        Intent intent = new Intent(this, FileListActivity.class);
                        intent.putExtra("fullpath", dirData.getDirPath());
                        // The mount id for the file list comes from the listing's source type.
                        intent.putExtra("mount_id", dirData.getSourceType());
                        intent.putExtra("dir", dirData.getFolderFlag());
                        intent.putExtra("is_redirect", true);
                        startActivity(intent);
                    } else {
                        // The folder flag picks the wording: 1 means folder, any other value means
                        // file.
                        AppDialogs.showNoPermissionDialog(getString(dirData.getFolderFlag() == 1 ? R.string.view_this_folder : R.string.view_this_file));
                    }
                } else {
                    ToastUtils.showTextToast(dirData.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }
    }

    /**
     * Receives every server search: 116 files, 193 members, 201 groups. A non-200 code shows the
     * server's message, and a null result shows a connection failure.
     */
    HttpEngine.ResponseCallback serverCallback = new HttpEngine.ResponseCallback() {
        @Override
        public void onResponse(int requestCode, Object result, int responseCode) {
            if (responseCode == 1) {
                ToastUtils.showToast(R.string.tip_net_is_not_available);
            } else if (requestCode == 116) {
                FileListResponse response = (FileListResponse) result;
                if (response != null) {
                    if (response.getCode() == 200) {
                        ArrayList<FileData3> fds = response.getItems();
                        showFileResults(fds);
                    } else {
                        ToastUtils.showTextToast(response.getErrorMsg());
                    }
                } else {
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                }
            } else if (requestCode == 193) {
                MemberListData memberListData = (MemberListData) result;
                if (memberListData != null) {
                    if (memberListData.getCode() == 200) {
                        // Each member response names its own enterprise, so parallel
                        // per-enterprise requests can each draw the right section.
                        int entId = memberListData.getEntIdForSearch();
                        EnterpriseData enterpriseData = MountDataBaseManager.getInstance().getEnt(entId);
                        // Cleared before drawing so resetEmptyView can drop the "searching" text.
                        // Example: with limits 2, if dialogs finished first and left the text,
                        // this member response now replaces it.
                        searching = false;
                        showMemberResults(memberListData.getList(), enterpriseData);
                    } else {
                        ToastUtils.showTextToast(memberListData.getErrorMsg());
                    }
                } else {
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                }
            } else if (requestCode == 201) {
                GroupListData groupListData = (GroupListData) result;
                if (groupListData != null) {
                    if (groupListData.getCode() == 200) {
                        searching = false;
                        showGroupResults(groupListData.getGroups());
                    } else {
                        ToastUtils.showTextToast(groupListData.getErrorMsg());
                    }
                } else {
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1217:
                if(resultCode == RESULT_OK){
                    search(this.keyword);//刷新搜索结果
                }
                break;
        }
    }

    @Override
    public void onMemberClick(MemberListAdapter adapter, View view, int position) {
        Object data = adapter.getItem(position);
        openResult(data);
    }
}
