/*
 * Shows the members passed in the "member_datas" extra as a searchable list, with a title that
 * gives their count. onCreate converts them to MemberData for MemberListAdapter.
 * onCreateOptionsMenu wires the search view, and its text reaches onSearch, which sets the adapter
 * keyword, runs the filter and switches the empty-view text between the no-member and the
 * search-empty messages.
 */
package com.velvovik.cloud.activitys;

import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.MemberListAdapter;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMember;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.net.DialogDataManager;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.listener.SearchListener;

import java.util.ArrayList;

public class DialogSettingMemberActivity extends BaseActionBarActivity implements SearchView.OnQueryTextListener, SearchListener {


    @BindView(R.id.list)
    ListView mListView;
    @BindView(R.id.yk_common_empty_view_text_tv)
    TextView mTV_Empty;
    @BindView(R.id.yk_common_empty_view_tip_tv)
    TextView mTV_emptyTip;

    private DialogData dialog;

    private MemberListAdapter memberAdapter;

    private int memberCount;

    /**
     * The default list is replaced in onCreate by the extra; if the extra is missing it becomes
     * null and updateTitle throws.
     */
    private ArrayList<DialogMember> members = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yk_dialog_setting_member_activity);
        ButterKnife.bind(this);

        members = getIntent().getParcelableArrayListExtra("member_datas");
        String dialogId = getIntent().getStringExtra("dialogId");

        // The dialog id must be known to DialogDataManager, since its member count is read without
        // a null check.
        dialog = DialogDataManager.getInstance().getDialogById(dialogId);
        // The dialog's member count is kept, while the title counts the passed list instead.
        memberCount = dialog.getMemberCount();

        updateTitle();

        memberAdapter = new MemberListAdapter(this, MemberData.fromDialogMembers(members), 1, null);

        mListView.setAdapter(memberAdapter);
        mListView.setEmptyView(findViewById(R.id.yk_common_empty_view_rl));
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        onSearch(query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        onSearch(newText);
        return false;
    }

    @Override
    public void onSearch(String search) {
        if (memberAdapter != null) {
            memberAdapter.setKeyword(search);
            memberAdapter.getFilter().filter(search);

            // With empty search text, the empty view shows the no-member text and hides the tip.
            // Searching "bob" with no match shows the search-empty text and the tip instead.
            mTV_Empty.setText(TextUtils.isEmpty(search) ? R.string.yk_empty_view_no_member_text : R.string.yk_search_empty_view_text);
            mTV_emptyTip.setVisibility(TextUtils.isEmpty(search) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onSearchClose() {
        // Closing the search clears the keyword and the filter through the same path as an empty
        // query.
        onSearch("");
    }

    private void updateTitle() {
        // The count comes from the passed list: with 8 members, the format string receives 8.
        setTitle(
                String.format(
                        getResources().getString(R.string.dialog_setting_member_count),
                        members.size()
                )
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.yk_menu_dialog_setting_member, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_dialog_setting_member_search);
        // Registers this activity as the search listener, so text changes and closing reach
        // onSearch and onSearchClose.
        initSearchView(searchItem, menu, getString(R.string.yk_hint_search_for_dialog_member), this, null);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void finish() {
        super.finish();
    }
}
