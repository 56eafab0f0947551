package com.velvovik.cloud.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.AppDialogs;
import com.velvovik.cloud.account.CloudApi;
import com.velvovik.cloud.account.CloudHelper;
import com.velvovik.cloud.adapter.MemberAdapter2;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MemberInfo2;
import com.velvovik.cloud.data.MemberListData2;
import com.velvovik.cloud.data.MountInfo2;
import com.velvovik.cloud.manager.ContactMemberFetcher;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.views.SelectContainer;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.data.SelectionListener;
import com.velvovik.library.data.SelectableData;
import com.velvovik.library.exception.ApiException;
import com.velvovik.library.exception.DataException;
import com.velvovik.library.listener.SearchFilterable;

import java.util.ArrayList;
import java.util.Iterator;

public class RemindMemberListActivity extends BaseActivity implements SearchView.OnQueryTextListener, View.OnClickListener, SelectContainer.SelectListener, SelectContainer.RoleVisibilityChecker, SelectionListener, SearchFilterable
{
	@BindView(R.id.list)
	ListView mLv_Members;
	@BindView(R.id.remind_all_member_ll)
	LinearLayout mLl_checkAllItem;
	@BindView(R.id.empty)
	TextView mTv_normalEmpty;
	@BindView(R.id.yk_internet_empty_view_rl)
	View mNetworkEmptyView;
	@BindView(R.id.yk_member_remind_normal_ll)
	View mLl_normalView;
	@BindView(R.id.yk_member_remind_search_ll)
	View mLl_searchView;
	@BindView(R.id.yk_member_remind_search_lv)
	ListView mLv_search;
	@BindView(R.id.yk_common_empty_view_text_tv)
	TextView mTv_searchEmpty;
	@BindView(R.id.yk_common_empty_view_tip_tv)
	TextView mTv_searchEmptyTip;
	@BindView(R.id.select_container_ll)
	LinearLayout mLl_containerView;
	private View footerView;
	private AsyncTask memberLoadTask;
	private AsyncTask loadMoreTask;
	private MountInfo2 mountData;
	private int remindMemberType;
	private MemberAdapter2 memberAdapter;
	private AsyncTask searchTask;
	private MemberAdapter2 searchAdapter;
	private String searchKeyword;
	private boolean membersLoaded;
	private SelectContainer<MemberData> selectionView;
	private ArrayList<MemberData> selectedMembers =new ArrayList<>();
	private int loadOffset = 0;
	private boolean loadingMore = false;
	private boolean hasMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yk_activity_member_remind);
		setTitle(R.string.remind_member_activity_title);
		ButterKnife.bind(this);

		remindMemberType = getIntent().getIntExtra("remind_member_type", 0);
		if (remindMemberType == 0)
		{
			int mountId = getIntent().getIntExtra("mount_id", 0);
			mountData = new MountInfo2();
			MountDataBaseManager.getInstance().fillMount(mountId, mountData);
		}

		setupViews();
	}

	private void setupViews()
	{
		selectionView = new SelectContainer<>(this, this);
		mLl_containerView.setVisibility(View.VISIBLE);
		selectionView.bindView(mLl_containerView);
		selectionView.setMembers(selectedMembers);
		selectionView.setConfirmListener(this);
		selectionView.addListener(this, RemindMemberListActivity.class.getSimpleName());

		mNetworkEmptyView.setVisibility(View.GONE);
		mLv_Members.setEmptyView(findViewById(R.id.yk_remind_member_empty_view_rl));
		mTv_normalEmpty.setText(R.string.tip_is_loading);
		if (remindMemberType == 0)
		{
			footerView = getLayoutInflater().inflate(R.layout.message_footer, null);
			mLv_Members.addFooterView(footerView);
			footerView.setVisibility(View.GONE);
			mLv_Members.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				private int scrollState;
				private boolean atBottom;

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{
					this.scrollState = scrollState;
					loadMoreIfAtBottom();
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					boolean totalItemSmallerVisible = totalItemCount > visibleItemCount;
					if (loadingMore || !totalItemSmallerVisible || !hasMore)
					{
						atBottom = false;
						return;
					}

					if (mLv_Members != null && mLv_Members.getAdapter() != null)
					{
						if (mLv_Members.getLastVisiblePosition() == mLv_Members.getAdapter().getCount() - 1)
						{
							atBottom = true;
						}
						else
						{
							atBottom = false;
						}
					}
				}

				private void loadMoreIfAtBottom()
				{
					if (scrollState == SCROLL_STATE_IDLE && atBottom)
					{
						loadMore();
					}
				}
			});
			loadMembers();
		}
		mLl_checkAllItem.setOnClickListener(this);
	}

	private void showMembers(ArrayList<MemberData> members)
	{
		memberAdapter = new MemberAdapter2(this, members, this, true);
		mLv_Members.setAdapter(memberAdapter);
		mTv_normalEmpty.setText(R.string.yk_empty_view_no_member_text);
		membersLoaded = true;
		mLl_checkAllItem.setVisibility(members.size() > 0 ? View.VISIBLE : View.GONE);
		supportInvalidateOptionsMenu();
	}

	private void removeFooter()
	{
		if (mLv_Members != null && mLv_Members.getFooterViewsCount() > 0)
		{
			mLv_Members.removeFooterView(footerView);
		}
	}

	private void loadMore()
	{
		if (hasMore)
		{
			loadingMore = true;
			footerView.setVisibility(View.VISIBLE);
			loadNextPage();
		}
	}

	private void loadNextPage()
	{
		loadOffset += 500;
		loadMoreTask = new AsyncTask<Void, Void, Object>()
		{
			private int pageSize;

			@Override
			protected Object doInBackground(Void... params)
			{
				ArrayList<MemberData> newDatas = new ArrayList<>();
				try
				{
					newDatas = ContactMemberFetcher.getInstance().getMembersInLibrary(mountData, loadOffset);
					if (newDatas != null)
					{
						pageSize = newDatas.size();
						filterMembers(newDatas);
					}
				}
				catch (DataException e)
				{
					e.printStackTrace();
				}

				return newDatas;
			}

			@Override
			protected void onPostExecute(Object o)
			{
				super.onPostExecute(o);
				if (o != null)
				{
					ArrayList<MemberData> newDatas = (ArrayList<MemberData>) o;
					if (memberAdapter != null)
					{
						if (pageSize < 500)
						{
							hasMore = false;
							removeFooter();
						}
						memberAdapter.addMembers(newDatas);
						memberAdapter.notifyDataSetChanged();
						loadingMore = false;
						footerView.setVisibility(View.GONE);
					}
				}
			}
		}.execute();
	}

	private void filterMembers(ArrayList<MemberData> newDatas)
	{
		// 只保留状态为1且不是自己的成员
		Iterator<MemberData> iterator = newDatas.iterator();
		while (iterator.hasNext())
		{
			MemberData memberData = iterator.next();
			if (!(memberData.getMemberId() != CloudApi.getInstance().getMemberId()
			    && memberData.getState() == MemberData.MEMBER_STATE_ENABLE))
			{
				iterator.remove();
			}
		}

		if (selectedMembers.size() > 0)
		{
			for (MemberData newData : newDatas)
			{
				for (MemberData selectedMember : selectedMembers)
				{
					if (newData.getMemberId() == selectedMember.getMemberId())
					{
						newData.setSelected(true);
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (membersLoaded)
		{
			getMenuInflater().inflate(R.menu.yk_menu_member_remind, menu);
			initSearchView(menu.findItem(R.id.menu_member_remind_search), menu, getString(R.string.yk_hint_search_for_remind_member), this, null);
		}
		return super.onCreateOptionsMenu(menu);
	}

	private void loadMembers()
	{
		if (!CloudHelper.isNetworkAvailable())
		{
			mTv_normalEmpty.setText(R.string.tip_net_is_not_available);
			mNetworkEmptyView.setVisibility(View.VISIBLE);
			AppDialogs.showNetUnavailable();
		}
		else
		{
			if (remindMemberType == 0)
			{
				memberLoadTask = new AsyncTask<Void, Void, Object>()
				{
					@Override
					protected Object doInBackground(Void... params)
					{
						ArrayList<MemberData> newDatas = new ArrayList<>();
						try
						{
							newDatas = ContactMemberFetcher.getInstance().getMembersInLibrary(mountData, loadOffset);
							if (newDatas != null)
							{
								filterMembers(newDatas);
							}
						}
						catch (DataException e)
						{
							e.printStackTrace();
						}

						return newDatas;
					}

					@Override
					protected void onPostExecute(Object o)
					{
						super.onPostExecute(o);
						ArrayList<MemberData> members = (ArrayList<MemberData>) o;
						showMembers(members);
						mTv_normalEmpty.setText(R.string.yk_empty_view_no_member_text);
					}
				}.execute();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish()
	{
		super.finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (memberLoadTask != null)
		{
			memberLoadTask.cancel(true);
		}
		if (loadMoreTask != null)
		{
			loadMoreTask.cancel(true);
		}
		if (searchTask != null)
		{
			searchTask.cancel(true);
		}
	}

	@Override
	public void onClick(View v)
	{
		Intent data = new Intent();
		switch (v.getId())
		{
			case R.id.select_container_member_selected_confirm_btn:
				String remindPerson = "";
				for (MemberData cellData : selectedMembers)
				{
					if (cellData.isSelected())
					{
						remindPerson += ("@" + cellData.getName() + "\u0001");
					}
				}
				data.putExtra("remind_persons", remindPerson);
				data.putExtra("member_datas", selectedMembers);
				setResult(Activity.RESULT_OK, data);
				finish();
				break;
			case R.id.remind_all_member_ll:
				// 提醒所有成员
				data.putExtra("remind_is_all", true);
				setResult(Activity.RESULT_OK, data);
				finish();
				break;
		}
	}

	@Override
	public boolean isRoleVisible()
	{
		return false;
	}

	@Override
	public void onSelected(SelectableData item)
	{
		currentAdapter().deselect((MemberData) item);
		selectedMembers.remove(item);
		selectionView.setMembers(selectedMembers);
	}

	@Override
	public void onItemChecked(boolean isChecked, int position)
	{
		MemberData data = currentAdapter().getItem(position);
		data.setSelected(isChecked);
		if (data.isSelected())
		{
			selectedMembers.add(data);
		}
		else
		{
			selectedMembers.remove(data);
		}
		currentAdapter().notifyDataSetChanged();
		selectionView.setMembers(selectedMembers);
	}

	@Override
	public void onDataSizeChanged(int fullSize)
	{

	}

	@Override
	public void onSearchTextChanged(String newText)
	{
		if (remindMemberType == 0)
		{
			if (newText.isEmpty())
			{
				mLl_normalView.setVisibility(View.VISIBLE);
				mLl_searchView.setVisibility(View.GONE);
			}
			else
			{
				mLl_normalView.setVisibility(View.GONE);
				mLl_searchView.setVisibility(View.VISIBLE);
				mLv_search.setEmptyView(findViewById(R.id.yk_common_empty_view_rl));
				mTv_searchEmpty.setText(R.string.tip_is_loading);
				searchKeyword = newText;
				if (!CloudHelper.isNetworkAvailable())
				{
					mTv_searchEmpty.setText(R.string.tip_net_is_not_available);
				}
				else
				{
					searchTask = new AsyncTask<Void, Void, Object>()
					{
						@Override
						protected Object doInBackground(Void... params)
						{
							ArrayList<MemberData> newDatas = new ArrayList<>();
							MemberListData2 memberListData = CloudApi.getInstance().fetchLibraryMembers(mountData.getOrgId(), 0, searchKeyword, 100, true, true);
							if (memberListData != null)
							{
								newDatas = MemberInfo2.toMemberDataList(memberListData.getMembers());
								filterMembers(newDatas);
							}
							return newDatas;
						}

						@Override
						protected void onPostExecute(Object o)
						{
							super.onPostExecute(o);
							if (o != null)
							{
								ArrayList<MemberData> newDatas = (ArrayList<MemberData>) o;
								if (searchAdapter == null)
								{
									searchAdapter = new MemberAdapter2(RemindMemberListActivity.this, newDatas, RemindMemberListActivity.this, true);
									searchAdapter.setKeyword(searchKeyword);
									mLv_search.setAdapter(searchAdapter);
								}
								else
								{
									searchAdapter.setKeyword(searchKeyword);
									searchAdapter.setMembers(newDatas);
									searchAdapter.notifyDataSetChanged();
								}
								mTv_searchEmpty.setText(R.string.yk_search_empty_view_text);
								mTv_searchEmptyTip.setVisibility(View.VISIBLE);
							}
						}
					}.execute();
				}
			}
		}
	}

	@Override
	public void onSearchClosed()
	{
		onSearchTextChanged("");
		syncSelection();
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		onSearchTextChanged(query);
		return false;
	}

	@Override
	public boolean onQueryTextChange(String query)
	{
		onSearchTextChanged(query);
		return false;
	}

	private MemberAdapter2 currentAdapter()
	{
		return mLl_normalView.getVisibility() == View.VISIBLE ? memberAdapter : searchAdapter;
	}

	private void syncSelection()
	{
		// 防止searchView变更，导致已选状态与ListView中显示的状态不一致
		if (remindMemberType == 0)
		{
			for (MemberData member : memberAdapter.getMembers())
			{
				for (MemberData selectedMember : selectedMembers)
				{
					if (member.getMemberId() == selectedMember.getMemberId())
					{
						member.setSelected(true);
						break;
					}
					member.setSelected(false);
				}
			}
		}
		memberAdapter.notifyDataSetChanged();
	}
}
