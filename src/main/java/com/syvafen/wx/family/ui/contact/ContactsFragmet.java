/*
 * Builds two fixed pages inside a ViewPager and fills both from the local database. onCreateView
 * creates the class page (a header with the class name and the group chat entry, then one list row
 * per role section) and the friend page, wires the tab indicator and registers for the sync
 * broadcast, and onDestroyView unregisters it. loadData refills mSections and mFriends in place
 * and notifies the two ListAdapters, which hold those same lists. One onClick handles contact
 * rows, the group chat entry and the tabs.
 */
package com.syvafen.wx.family.ui.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.syvafen.wx.family.R;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.model.ChildrenItem;
import com.syvafen.wx.family.logic.model.ContactItem;
import com.syvafen.wx.family.service.database.ChildrenDBHelper;
import com.syvafen.wx.family.service.database.ContactsDBHelper;
import com.syvafen.wx.family.ui.message.ChatMessageActivity;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.Util;
import com.syvafen.wx.family.widget.LoadDataLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录：班级（群聊入口、老师、家长）和好友两页，数据来自 ContactsDBHelper。
 * Reloads when shown and on the sync's broadcast wx_family_notification_msg.
 */
public class ContactsFragmet extends Fragment implements View.OnClickListener {

	private Context mContext;
	private ViewGroup mIndicator;
	private ViewPager mViewPager;
	private TextView mClassNameText;
	private LoadDataLayout mFriendLoadLayout;
	/** 班级页：每项为一组（老师、家长） */
	private final List<List<ContactItem>> mSections = new ArrayList<List<ContactItem>>();
	private final List<ContactItem> mFriends = new ArrayList<ContactItem>();
	private BaseAdapter mClassAdapter;
	private BaseAdapter mFriendAdapter;

	/**
	 * Calls loadData on the main thread for each broadcast. It is registered only while the
	 * fragment has a view.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadData();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		View view = inflater.inflate(R.layout.wx_contacts_activity, container, false);
		mIndicator = (ViewGroup) view.findViewById(R.id.contact_title_indicator);
		mViewPager = (ViewPager) view.findViewById(R.id.contact_viewpager);

		View classPage = pageView(inflater);
		ListView classList = (ListView) classPage.findViewById(R.id.contact_pager_view_listview);
		// Inflated with classList as parent only for its layout params. addHeaderView attaches it,
		// and this is done before setAdapter as older platform versions require.
		View header = inflater.inflate(R.layout.wx_contact_pager_view_header, classList, false);
		mClassNameText = (TextView) header.findViewById(R.id.contact_pager_view_class_name);
		header.findViewById(R.id.contact_pager_view_group_chat_layout).setOnClickListener(this);
		classList.addHeaderView(header);
		// The adapter holds mSections itself, so loadData only has to call notifyDataSetChanged.
		mClassAdapter = new ListAdapter(mSections);
		classList.setAdapter(mClassAdapter);

		View friendPage = pageView(inflater);
		mFriendLoadLayout = (LoadDataLayout) friendPage.findViewById(R.id.contact_pager_view_layout_load_data);
		mFriendLoadLayout.setImageAndText(R.drawable.wx_friend_empty_icon, "暂无好友");
		mFriendAdapter = new ListAdapter(mFriends);
		((ListView) friendPage.findViewById(R.id.contact_pager_view_listview)).setAdapter(mFriendAdapter);

		// Both pages are built once. instantiateItem adds the same view again each time and
		// destroyItem only detaches it, so the lists and their adapters survive paging.
		final View[] pages = { classPage, friendPage };
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages[position]);
				return pages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		// Indicator children must be in the same order as the pages, because a tab's child index
		// is the page it selects.
		for (int i = 0; i < mIndicator.getChildCount(); i++) {
			mIndicator.getChildAt(i).setOnClickListener(this);
		}
		selectTab(0);
		// Paired with unregisterReceiver in onDestroyView, so each created view registers only
		// once.
		mContext.registerReceiver(mReceiver, new IntentFilter("wx_family_notification_msg"));
		return view;
	}

	private View pageView(LayoutInflater inflater) {
		// Both pages share this layout, and the load layout starts in the success state, so the
		// content shows until loadData decides otherwise.
		View page = inflater.inflate(R.layout.contacts_pager_view, mViewPager, false);
		LoadDataLayout loadLayout = (LoadDataLayout) page.findViewById(R.id.contact_pager_view_layout_load_data);
		loadLayout.setMainLayout(page.findViewById(R.id.contact_pager_view_main));
		loadLayout.showLayoutByLoadDataState(LoadDataLayout.STATE_LOAD_DATA_SUCCESS);
		return page;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadData();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding and showing a fragment does not call onResume, so showing it reloads here.
		// getView is checked because loadData writes to views.
		if (!hidden && getView() != null) {
			loadData();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mContext.unregisterReceiver(mReceiver);
	}

	/** 从数据库重新读取班级联系人和好友 */
	private void loadData() {
		ChildrenItem child = LoginUtil.getChildrenItem(mContext);
		mClassNameText.setText(child == null ? "" : Util.checkNull(child.classinfoName));
		ContactsDBHelper helper = new ContactsDBHelper(mContext, LoginUtil.getUserId(mContext));
		mSections.clear();
		// Role "1" (teachers) comes first, then "2". A role with no contacts adds no section, so
		// with no teachers the page has only a parents section.
		for (String role : new String[] { "1", "2" }) {
			ArrayList<ContactItem> list = helper.queryClassContacts(role);
			if (!list.isEmpty()) {
				mSections.add(list);
			}
		}
		mClassAdapter.notifyDataSetChanged();
		mFriends.clear();
		mFriends.addAll(helper.queryFriends());
		mFriendAdapter.notifyDataSetChanged();
		// An empty friend list shows the empty image and text set in onCreateView.
		mFriendLoadLayout.showLayoutByLoadDataState(mFriends.isEmpty() ? LoadDataLayout.STATE_LOAD_DATA_NO_CONTENT
				: LoadDataLayout.STATE_LOAD_DATA_SUCCESS);
	}

	private void selectTab(int position) {
		for (int i = 0; i < mIndicator.getChildCount(); i++) {
			mIndicator.getChildAt(i).setSelected(i == position);
		}
	}

	@Override
	public void onClick(View v) {
		// Checked first: contact rows carry their ContactItem as tag, while the group chat entry
		// and the tabs are told apart by id and by parent.
		if (v.getTag() instanceof ContactItem) {
			ContactItem item = (ContactItem) v.getTag();
			Intent intent = new Intent(mContext, ContactInfoActivity.class);
			intent.putExtra("userId", item.userId);
			intent.putExtra("studentId", item.studentId);
			startActivity(intent);
		} else if (v.getId() == R.id.contact_pager_view_group_chat_layout) {
			if (new ChildrenDBHelper(mContext, LoginUtil.getUserId(mContext)).querryCurrentChatStatus()) {
				Intent intent = new Intent(mContext, ChatMessageActivity.class);
				intent.putExtra("group", "group");
				startActivity(intent);
			} else {
				Toast.makeText(mContext, "班级群聊未开通", Toast.LENGTH_SHORT).show();
			}
		} else if (v.getParent() == mIndicator) {
			mViewPager.setCurrentItem(mIndicator.indexOfChild(v));
		}
	}

	/** 一行联系人：姓名、称呼、头像；好友行在角色变化处显示“老师”/“家长” */
	private View contactRow(ContactItem item, boolean showRole, View row, ViewGroup parent) {
		if (row == null) {
			row = LayoutInflater.from(mContext).inflate(R.layout.contacts_listview_item, parent, false);
		}
		// Teachers show portraitPath as the avatar, and everyone else shows parentPath.
		boolean isTeacher = "1".equals(item.role);
		((TextView) row.findViewById(R.id.contact_item_name)).setText(Util.checkNull(item.name));
		((TextView) row.findViewById(R.id.contact_item_appellation)).setText(Util.checkNull(item.appellation));
		ImageLoader.getInstance().displayImage(isTeacher ? item.portraitPath : item.parentPath,
				(ImageView) row.findViewById(R.id.contact_item_header), WXApplication.getInstance().optionsCircle);
		row.findViewById(R.id.contact_item_role_layout).setVisibility(showRole ? View.VISIBLE : View.GONE);
		((TextView) row.findViewById(R.id.contact_item_role_text)).setText(isTeacher ? "老师" : "家长");
		// The tag and the listener let onClick open this contact's info screen.
		row.setTag(item);
		row.setOnClickListener(this);
		return row;
	}

	/** 好友页的行为联系人，班级页的行为一组联系人（contacts_pager_list_item） */
	private class ListAdapter extends BaseAdapter {

		private final List<?> mList;

		ListAdapter(List<?> list) {
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressWarnings("unchecked")
		public View getView(int position, View convertView, ViewGroup parent) {
			// The two uses are told apart by list identity, since only the friend adapter was
			// given mFriends.
			if (mList == mFriends) {
				ContactItem item = mFriends.get(position);
				// The role heading shows on the first row and wherever the role changes, so roles
				// 1,1,2 give headings on rows 0 and 2.
				boolean showRole = position == 0 || !TextUtils.equals(item.role, mFriends.get(position - 1).role);
				return contactRow(item, showRole, convertView, parent);
			}
			// Each class-page item is a whole role section. It is never empty because loadData
			// skips empty lists, so get(0) below always finds a contact.
			List<ContactItem> section = (List<ContactItem>) mList.get(position);
			// A fresh view is built on every call and convertView is not reused, so each section's
			// rows go into an empty container.
			View view = LayoutInflater.from(mContext).inflate(R.layout.contacts_pager_list_item, parent, false);
			((TextView) view.findViewById(R.id.contact_pager_list_item_title)).setText("1".equals(section.get(0).role)
					? "老师" : "家长");
			LinearLayout rows = (LinearLayout) view.findViewById(R.id.contact_pager_list_item_listview);
			for (ContactItem item : section) {
				// Child rows go into a LinearLayout rather than a nested list, and they show no
				// role heading because the section title already gives it.
				rows.addView(contactRow(item, false, null, rows));
			}
			return view;
		}
	}
}
