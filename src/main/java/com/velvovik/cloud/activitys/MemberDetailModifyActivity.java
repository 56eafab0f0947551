/*
 * Lets the user edit one enterprise member's phone number, group list and two permissions
 * (creating orgs and publishing notices). onCreate reads the member and enterprise id from the
 * intent, fills the views, shows cached groups, then fetches fresh member info in the background.
 * Only when that fetch succeeds are the permission switches bound and the baseline permission set
 * captured. New groups arrive through onNewIntent from DepartmentSelectActivity. The save item is
 * enabled only when phone, permissions or groups differ from the baseline, and a successful update
 * reply in onResponse caches the groups and finishes with RESULT_OK.
 */
package com.velvovik.cloud.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.GroupListData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.helper.EntHelper;
import com.velvovik.cloud.net.CloudHttpEngine;
import com.velvovik.cloud.account.OfflineCache;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.data.BaseResponse;
import com.velvovik.library.dialog.AlertDialogBuilder;
import com.velvovik.library.util.StringUtil;
import com.velvovik.library.util.UiHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class MemberDetailModifyActivity extends BaseActivity implements View.OnClickListener, HttpEngine.ResponseCallback {

	private ImageView avatarImage;
	private TextView nameText;
	private TextView accountText;
	private TextView departmentText;
	private EditText phoneEdit;
	private ImageView departmentArrow;
	private RelativeLayout departmentLayout;
	private SwitchCompat postNoticeSwitch;
	private SwitchCompat createOrgSwitch;
	private MemberData memberData;
	private int entId;
	private ArrayList<GroupData> groupList;
	/**
	 * Holds permission keys, kept in step with the switches by their listeners; it is compared
	 * against originalPermissions, the snapshot taken once the server data is bound.
	 */
	private ArrayList<String> permissions;  //当前开启的权限:创建组织,发布公告.
	private ArrayList<String> originalPermissions;
	/**
	 * Comma-joined ids from the department picker, e.g. {3,7} becomes "3,7"; empty means no group
	 * change in this session.
	 */
	private String selectedGroupIds = "";
	private String phone; //此次手机号
	private String originalPhone; //最初的手机号.
	private AsyncTask loadTask;
	private AsyncTask saveTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated views pick
		// it up.
		initTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_detail_modify);
		setTitle(R.string.menu_member_detail_modify);
		memberData = getIntent().getParcelableExtra("member_data");
		// Falls back to -1 when the extra is absent.
		entId = getIntent().getIntExtra("ent_id", -1);
		permissions = new ArrayList<String>();
		originalPermissions = new ArrayList<String>();

		// initViews must run first, because initData writes into the views it looks up.
		initViews();
		initData();
	}

	private void initViews() {
		avatarImage = (ImageView) findViewById(R.id.member_avatar);
		nameText = (TextView) findViewById(R.id.member_name);
		accountText = (TextView) findViewById(R.id.member_account);
		departmentText = (TextView) findViewById(R.id.tv_member_detail_department_content);
		departmentLayout = (RelativeLayout) findViewById(R.id.rl_member_detail_department);
		phoneEdit = (EditText) findViewById(R.id.member_detail_modify_ent_phone_et);
		departmentArrow = (ImageView) findViewById(R.id.member_detail_department_arrow_iv);
		createOrgSwitch = (SwitchCompat) findViewById(R.id.btn_member_info_create);
		postNoticeSwitch = (SwitchCompat) findViewById(R.id.btn_member_info_post);
		// Text is set before the watcher is attached, so this does not fire onTextChanged; phone
		// is assigned in initData instead.
		phoneEdit.setText(memberData.getPhone());

		phoneEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The empty test trims the text, but the length test uses the raw text, so 11
				// characters including spaces still count as valid length.
				boolean empty = TextUtils.isEmpty(s.toString().trim());
				boolean legal = s.length() == 11;
				if(empty){
					phoneEdit.setError(null);
				}else if(!legal){
					phoneEdit.setError(getString(R.string.yk_member_detail_modify_phone_tip));
				}
				// Invalidating the menu re-runs onCreateOptionsMenu so the save item reflects the
				// new phone.
				phone = s.toString();
				supportInvalidateOptionsMenu(); //刷新menu
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void initData() {
		phone = memberData.getPhone();
		originalPhone = memberData.getPhone();
		nameText.setText(memberData.getName());
		accountText.setText(memberData.getEmail());
		AvatarLoader.getInstance().loadAvatar((Context) this, memberData, avatarImage);
		//原始群组数据
		GroupListData groups = OfflineCache.loadMemberGroups(memberData.getMemberId());
		// groupList stays null when nothing is cached, which showGroups renders as the
		// no-information text.
		groupList = groups == null ? null : groups.getGroups();
		showGroups();
		if (canEditDepartment()) {
			departmentArrow.setVisibility(View.VISIBLE);
			departmentLayout.setEnabled(true);
		} else {
			departmentArrow.setVisibility(View.GONE);
			departmentLayout.setEnabled(false);
		}

		showLoading(true);
		// The result is cast to MemberData and its code checked, so a failed request leaves the
		// switches unbound and originalPermissions empty.
		loadTask = new AsyncTask<Void, Void, Object>() {

			@Override
			protected Object doInBackground(Void... params) {
				return CloudHttpEngine.getInstance().getMemberInfo(entId, memberData.getMemberId());
			}

			@Override
			protected void onPostExecute(Object o) {
				super.onPostExecute(o);
				showLoading(false);
				if (o != null) {
					MemberData result = (MemberData) o;
					if (result.getCode() == 200) { //success
						//修改界面文案
						memberData = result;
						bindPermissions();
					} else {
						UiHelper.toast(result.getErrorMsg());
					}
				} else {
					UiHelper.toast(R.string.tip_connect_server_failed);
				}
			}
		}.execute();
	}

	private void bindPermissions() {
		// setChecked runs before the listener is attached so the initial state is not added twice;
		// the list is seeded explicitly below.
		createOrgSwitch.setChecked(memberData.isEnableCreateOrg());
		createOrgSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// add does not check for duplicates; removePermission removes only the first
					// match.
					permissions.add("enable_create_org");
				} else {
					removePermission("enable_create_org");
				}
				supportInvalidateOptionsMenu();
			}
		});
		postNoticeSwitch.setChecked(memberData.isEnablePublishNotice());
		postNoticeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					permissions.add("enable_publish_notice");
				} else {
					removePermission("enable_publish_notice");
				}
				supportInvalidateOptionsMenu();
			}
		});

		if (memberData.isEnableCreateOrg()) {
			permissions.add("enable_create_org");
		}
		if (memberData.isEnablePublishNotice()) {
			permissions.add("enable_publish_notice");
		}
		// Snapshot taken after seeding, so baseline and current lists are equal until a switch is
		// toggled.
		originalPermissions = (ArrayList<String>) permissions.clone();
	}

	private void removePermission(String value) {
		// Stops at the first match and does nothing if the value is absent.
		for (int i = 0; i < permissions.size(); i++) {
			String vale = permissions.get(i);
			if (vale.equals(value)) {
				permissions.remove(i);
				return;
			}
		}
	}

	private void showGroups() {
		// Names are joined with a full-width comma, e.g. ["A","B"] gives "A，B".
		if (groupList != null && groupList.size() > 0) {
			String groupName = "";
			for (int i = 0; i < groupList.size(); i++) {
				if (i == groupList.size() - 1) {
					groupName += groupList.get(i).getName();
				} else {
					groupName += groupList.get(i).getName() + "，";
				}
			}
			departmentText.setText(groupName);
		} else {
			departmentText.setText(R.string.tip_no_information);
		}
		// The listener is set every time, but initData disables the layout when canEditDepartment
		// is false, which blocks the click.
		departmentLayout.setOnClickListener(this);
	}

	//当前库的角色包含0时才允许修改部门
	private boolean canEditDepartment() {
		// Editing is allowed only when the role ids for this enterprise include 0.
		if (EntHelper.getInstance().getEntData(entId).getPropertyInfo().getRoleIds().contains(0)) {
			return true;
		}
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Called when the department picker restarts this activity with its selection.
		int[] groupids = intent.getIntArrayExtra("groupids");
		groupList = intent.getParcelableArrayListExtra("group_datas");
		showGroups();
		String ids = "";
		// Joins ids with commas and no trailing separator; an empty array yields "", which the
		// menu treats as no group change.
		for (int i = 0; i < groupids.length; i++) {
			if (i == groupids.length - 1) {
				ids += groupids[i];
			} else {
				ids += groupids[i] + ",";
			}
		}
		selectedGroupIds = ids;
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.yk_menu_member_detail_modify, menu);
		MenuItem item = menu.findItem(R.id.menu_save);
		// Both lists are sorted before joining so toggle order does not matter; e.g. [notice,
		// create] and [create, notice] both become "enable_create_org,enable_publish_notice".
		String[] oldArr = new String[originalPermissions.size()];
		oldArr = originalPermissions.toArray(oldArr);
		Arrays.sort(oldArr);
		String[] newArr = new String[permissions.size()];
		newArr = permissions.toArray(newArr);
		Arrays.sort(newArr);
		String oldStr = StringUtil.join(oldArr, ",");
		String newStr = StringUtil.join(newArr, ",");
		// Save is disabled only when groups, permissions and phone are all unchanged.
		item.setEnabled(!(selectedGroupIds.isEmpty() && oldStr.equals(newStr) && originalPhone.equals(phone)));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_save: //提交修改
				// Non-empty numbers of any length other than 11 are rejected with a dialog; an
				// empty phone passes through and is sent as is.
				if (phone.length() != 11 && !TextUtils.isEmpty(phone)) {
					//非法手机号提示,与空不是同一回事~
					AlertDialogBuilder.create(this)
							.setMessage(R.string.yk_member_detail_modify_phone_tip)
							.setPositiveButton((AlertDialogBuilder.OnDialogClickListener) null)
							.build()
							.show();
				} else {
					// The switch states are read directly and sent as 1 or 0, rather than from the
					// permissions list.
					boolean post = postNoticeSwitch.isChecked();
					boolean create = createOrgSwitch.isChecked();
					UiHelper.showLoadingDialog(MemberDetailModifyActivity.this, getString(R.string.tip_is_loading), saveTask);
					// The reply comes back through onResponse on this activity.
					saveTask = CloudHttpEngine.getInstance().updateMember(entId, "" + memberData.getMemberId(), selectedGroupIds, post ? 1 : 0, create ? 1 : 0, phone, this);
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_member_detail_department:
				//跳转到选择部门界面,,,
				Intent intent = new Intent(MemberDetailModifyActivity.this, DepartmentSelectActivity.class);
				intent.putExtra("ent_id", entId);
				intent.putExtra("check_mode", 5);
				intent.putExtra("group_datas", groupList); //已经添加的群组列表
				MemberDetailModifyActivity.this.startActivity(intent);
				break;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any request still running so it does not call back into a destroyed activity.
		if (saveTask != null) {
			saveTask.cancel(true);
		}
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}

	@Override
	public void onResponse(int caseValue, final Object data, int error) {
		UiHelper.dismissLoadingDialog(MemberDetailModifyActivity.this);
		// The loading dialog is dismissed first so it closes on every outcome, including network
		// errors.
		if (error == 1) {
			UiHelper.toast(R.string.tip_net_is_not_available);
		} else {
			switch (caseValue) {
				// Only the update case is handled; other case values are ignored.
				case 165:
					if (data != null) {
						BaseResponse result = (BaseResponse) data;
						if (result.getCode() == 200) { //修改成功,返回上级页面,修改页面内容
							// Caching groupList lets the next opening of this screen show the
							// saved groups without a fetch.
							OfflineCache.saveMemberGroups(GroupListData.fromGroups(groupList), memberData.getMemberId());
							setResult(RESULT_OK);
							finish();
						} else {
							UiHelper.toast(result.getErrorMsg());
						}
					} else {
						UiHelper.toast(R.string.tip_connect_server_failed);
					}
					break;
			}
		}
	}
}
