/*
 * Lets the user pick one role from a list passed in the launching intent under "role_datas" and
 * returns that pick to the caller. A row tap highlights the row in the adapter, stores its
 * position and enables the confirm menu item. Confirming puts the stored position into the result
 * intent under "role_selected_item" and closes the screen. The value returned is a position in the
 * received list, not a role identifier, so it only makes sense against that same list order.
 */
package com.velvovik.cloud.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.EntRoleAdapter;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.library.activitys.BaseActivity;

import java.util.ArrayList;

public class RoleSelectedActivity extends BaseActivity implements AdapterView.OnItemClickListener
{

    private ArrayList<EntRoleData> roles;
    private ListView roleList;
    private EntRoleAdapter roleAdapter;
    private MenuItem nextMenuItem;
    /**
     * -1 means nothing is chosen yet; only onItemClick changes it, and that is also the only place
     * the confirm item gets enabled.
     */
    private int selectedIndex=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_role_view_layout);
        setTitle(R.string.select_container_select_role);
        roles = getIntent().getParcelableArrayListExtra("role_datas");
        roleList = (ListView) findViewById(R.id.list);
        roleList.setEmptyView(findViewById(R.id.empty_ll));
        // Without the extra no adapter is attached, so the list shows its empty view and has no
        // rows that could be clicked.
        if (roles != null)
        {
            roleAdapter = new EntRoleAdapter(this, roles);
            roleList.setAdapter(roleAdapter);
        }
        roleList.setOnItemClickListener(this);
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_contact_next, menu);
        nextMenuItem = menu.findItem(R.id.btn_menu_next);
        nextMenuItem.setTitle(R.string.menu_ok);
        // Starts disabled so confirming is impossible until a row tap has replaced the -1 in
        // selectedIndex.
        nextMenuItem.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.btn_menu_next:
                //选中的角色
                Intent data = new Intent();
                data.putExtra("role_selected_item", selectedIndex);
                setResult(Activity.RESULT_OK, data);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The adapter keeps its own copy of the highlighted position for drawing, so the redraw is
        // what moves the highlight to the new row.
        roleAdapter.setSelectedPosition(position);
        roleAdapter.notifyDataSetChanged();
        selectedIndex=position;
        nextMenuItem.setEnabled(true);
    }
}
