/*
 * Shows the message tab: a network-error banner, notice category rows and the list of chat
 * sessions. onResume rebuilds everything from the login data and the local databases. The header
 * rows merge the latest notice and the unread count of each category from many cmd keys. The
 * receiver, registered in onCreateView and unregistered in onDestroyView, either takes a ready
 * session list with unread counts from an "im" broadcast or reloads from the database. Tapping a
 * session opens ChatMessageActivity with person or group extras, and a long press offers deletion.
 */
package com.syvafen.wx.family.ui.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.syvafen.wx.family.R;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.model.ChildrenItem;
import com.syvafen.wx.family.logic.model.MsgContentItem;
import com.syvafen.wx.family.service.database.NotificationMsgDBHelper;
import com.syvafen.wx.family.service.database.SessionMessageDBHelper;
import com.syvafen.wx.family.ui.WXMainFragmentActivity;
import com.syvafen.wx.family.ui.adapter.ListViewAdapter;
import com.syvafen.wx.family.ui.grade.GradeExamActivity;
import com.syvafen.wx.family.ui.message.expression.ExpressionUtil;
import com.syvafen.wx.family.ui.message.view.MenuPopuWindow;
import com.syvafen.wx.family.ui.pc.ChooseChildrenActivity;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.NetworkState;
import com.syvafen.wx.family.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 消息tab: header rows for the notice categories, then the chat sessions.
 */
public class MessageFragment extends Fragment {

	private Context mContext;
	private View mUnreadView;
	private TextView mTitleText;
	private ListView mListView;
	private View mNetworkView;
	private LinearLayout mHeaderLayout;
	private SessionAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		View view = inflater.inflate(R.layout.wx_message_fragment, container, false);
		// The dot in the title bar that setUnreadVisible shows or hides.
		mUnreadView = view.findViewById(R.id.title_switch_unread);
		mTitleText = (TextView) view.findViewById(R.id.title_center_text);
		mListView = (ListView) view.findViewById(R.id.message_fragment_listview);
		view.findViewById(R.id.title_switch_view).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ChooseChildrenActivity.class);
				intent.putExtra("flag", true);
				startActivity(intent);
			}
		});
		View networkHeader = inflater.inflate(R.layout.wx_message_network_notice_header, mListView, false);
		mNetworkView = networkHeader.findViewById(R.id.message_network_error_layout);
		View header = inflater.inflate(R.layout.wx_message_fragment_header, mListView, false);
		mHeaderLayout = (LinearLayout) header.findViewById(R.id.message_fragment_header_listview);
		// Both headers are added before setAdapter and are not selectable. Clicks on them never
		// reach the item listeners, and getItemAtPosition skips past them to the adapter's rows.
		mListView.addHeaderView(networkHeader, null, false);
		mListView.addHeaderView(header, null, false);
		mAdapter = new SessionAdapter(mContext);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				MsgContentItem item = (MsgContentItem) parent.getItemAtPosition(position);
				Intent intent = new Intent(mContext, ChatMessageActivity.class);
				// A group session passes only the group flag; the chat screen then uses the
				// logged-in user's group id.
				if (!TextUtils.isEmpty(item.groupId)) {
					intent.putExtra("group", "group");
				} else {
					intent.putExtra("userId", item.userId);
					intent.putExtra("studentId", item.studentId);
				}
				startActivity(intent);
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				final MsgContentItem item = (MsgContentItem) parent.getItemAtPosition(position);
				// The one-element array lets the click listener reach the menu that is being built
				// with it.
				final MenuPopuWindow[] menu = new MenuPopuWindow[1];
				menu[0] = new MenuPopuWindow(mContext, new View.OnClickListener() {
					public void onClick(View view) {
						menu[0].dismissWindow();
						// Deletes the session row by its own id and reloads the list from the
						// database.
						new SessionMessageDBHelper(mContext, LoginUtil.getUserId(mContext)).deleteSessionById(item.id);
						loadSessions();
					}
				});
				menu[0].show(v);
				return true;
			}
		});
		IntentFilter filter = new IntentFilter("wx_family_notification_msg");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered against the activity context; onDestroyView unregisters it.
		mContext.registerReceiver(receiver, filter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		ChildrenItem child = LoginUtil.getChildrenItem(mContext);
		// The title shows the current child's student name, or "消息" when no child item is stored.
		mTitleText.setText(child == null ? "消息" : Util.checkNull(child.studentName));
		mNetworkView.setVisibility(NetworkState.isConnect(mContext) ? View.GONE : View.VISIBLE);
		setUnreadVisible();
		initHeaderData();
		loadSessions();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mContext.unregisterReceiver(receiver);
		// Cleared so that loadSessions and the receiver skip their work once the view is gone.
		mListView = null;
	}

	private void loadSessions() {
		if (mListView != null) {
			// Replaces the whole adapter list with every session stored for the logged-in user.
			mAdapter.setList(new SessionMessageDBHelper(mContext, LoginUtil.getUserId(mContext)).queryAllMsg());
		}
	}

	/**
	 * Shows the dot when another child has unread messages.
	 */
	public void setUnreadVisible() {
		if (mUnreadView != null) {
			// otherCount is application-wide; the receiver sets it from "im" broadcasts.
			mUnreadView.setVisibility(WXApplication.getInstance().otherCount > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Rebuilds the header rows (order as Queue.addHeadList) with the latest notice and unread count.
	 */
	public void initHeaderData() {
		if (mHeaderLayout == null) {
			return;
		}
		String userId = LoginUtil.getUserId(mContext);
		String studentId = LoginUtil.getStudentId(mContext);
		String classId = LoginUtil.getClassinfoId(mContext);
		String schoolId = LoginUtil.getSchoolId(mContext);
		MsgContentItem sys = new MsgContentItem();
		MsgContentItem school = new MsgContentItem();
		MsgContentItem work = new MsgContentItem();
		// With no logged-in user id no notices are queried, and every category row stays blank.
		List<MsgContentItem> latest = TextUtils.isEmpty(userId) ? null
				: new NotificationMsgDBHelper(mContext, userId).querryAllLatestMsgAndUnReadCount();
		if (latest != null) {
			for (MsgContentItem item : latest) {
				// Each cmd is a prefix followed by an id. Example: with classId "12",
				// "homeworkMsg12" goes to homework and "classMsg12" goes to the notice center; a
				// cmd matching no rule is ignored.
				String cmd = item == null ? null : item.cmd;
				if ("sysMsg".equals(cmd)) {
					sys = merge(sys, item);
				} else if (("classMsg" + classId).equals(cmd) || ("classPersonalMsg" + classId).equals(cmd)
						|| ("schoolMsg" + schoolId).equals(cmd) || ("classMsg" + studentId).equals(cmd)
						|| ("classPersonalMsg" + studentId).equals(cmd) || ("schoolMsg" + studentId).equals(cmd)
						|| ("pregistMsg" + userId).equals(cmd)) {
					school = merge(school, item);
				} else if (("homeworkMsg" + classId).equals(cmd) || ("homeworkMsg" + studentId).equals(cmd)) {
					work = merge(work, item);
				}
			}
		}
		// All rows are rebuilt on each call. System messages and "申请" are always present; the
		// other rows depend on isWXUser and on being logged in.
		mHeaderLayout.removeAllViews();
		addHeader("sysMsg", "系统消息", R.drawable.img_system_icon, sys);
		if (WXApplication.isWXUser()) {
			addHeader("schoolMsg", "通知中心", R.drawable.wx_message_school_icon, school);
			addHeader("homeworkMsg", "班作业", R.drawable.wx_message_work_icon, work);
			addHeader("score", "成绩", R.drawable.wx_class_grade, null);
		} else if (!TextUtils.isEmpty(userId)) {
			addHeader("schoolMsg", "通知中心", R.drawable.wx_message_school_icon, school);
		}
		addHeader("apply", "申请", R.drawable.wx_apply_icon, null);
	}

	/**
	 * Keeps the newer of two latest items and adds up their unread counts.
	 */
	private static MsgContentItem merge(MsgContentItem old, MsgContentItem item) {
		// The fresh empty items start with time 0, so the first real item always wins; on equal
		// times the older entry is kept. Example: unread counts 3 and 2 give 5, stored on
		// whichever item wins.
		MsgContentItem newer = noticeTime(item) > noticeTime(old) ? item : old;
		newer.unReadCount = old.unReadCount + item.unReadCount;
		return newer;
	}

	private static long noticeTime(MsgContentItem item) {
		try {
			if (item.notice != null && !TextUtils.isEmpty(item.notice.publishTime)) {
				// A notice's publishTime is preferred over the item's sendtime.
				return Long.parseLong(item.notice.publishTime);
			}
			return Long.parseLong(item.sendtime);
		} catch (Exception e) {
			// A missing or unparseable time counts as 0, which formatTime shows as an empty
			// string.
			return 0;
		}
	}

	private void addHeader(final String key, String title, int icon, MsgContentItem item) {
		View row = LayoutInflater.from(mContext).inflate(R.layout.message_listview_header_item, mHeaderLayout, false);
		((ImageView) row.findViewById(R.id.message_listview_item_imageview)).setImageResource(icon);
		((TextView) row.findViewById(R.id.message_listview_item_title_textview)).setText(title);
		TextView content = (TextView) row.findViewById(R.id.message_listview_item_content_textview);
		TextView date = (TextView) row.findViewById(R.id.message_listview_item_date_textview);
		// Content and date are filled only for an item that has a notice; rows without one keep
		// the layout's text.
		if (item != null && item.notice != null) {
			content.setText(Util.checkNull(item.notice.title));
			date.setText(formatTime(noticeTime(item)));
		}
		setUnread((TextView) row.findViewById(R.id.message_listview_item_unread_text),
				item == null ? 0 : item.unReadCount);
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openHeader(key);
			}
		});
		mHeaderLayout.addView(row);
	}

	private void openHeader(String key) {
		Intent intent;
		if ("homeworkMsg".equals(key)) {
			intent = new Intent(mContext, WorkActivity.class);
		} else if ("score".equals(key)) {
			intent = new Intent(mContext, GradeExamActivity.class);
		} else if ("apply".equals(key)) {
			intent = new Intent(mContext, ApplyWebViewActivty.class);
		} else {
			// System and school rows both open the notification list, with the row key passed as
			// the "title" extra.
			intent = new Intent(mContext, NotificationListActivity.class);
			intent.putExtra("title", key);
		}
		startActivity(intent);
	}

	private void setUnread(TextView view, int count) {
		view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		// Counts above 99 show a fixed string resource; at zero the badge is hidden.
		view.setText(count > 99 ? getString(R.string.unread_count_overt_100) : String.valueOf(count));
	}

	private static String formatTime(long time) {
		if (time <= 0) {
			return "";
		}
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		boolean today = day.format(new Date(time)).equals(day.format(new Date()));
		// Today shows "HH:mm" and any other day shows "MM-dd", with no year.
		return new SimpleDateFormat(today ? "HH:mm" : "MM-dd", Locale.CHINA).format(new Date(time));
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive after the view is destroyed are ignored.
			if (mListView == null) {
				return;
			}
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				mNetworkView.setVisibility(NetworkState.isConnect(mContext) ? View.GONE : View.VISIBLE);
				return;
			}
			// An "im" broadcast carries the session list and the counts, so the database is not
			// read again; the host activity is assumed to be WXMainFragmentActivity.
			if ("im".equals(intent.getStringExtra("type"))) {
				@SuppressWarnings("unchecked")
				ArrayList<MsgContentItem> list = (ArrayList<MsgContentItem>) intent.getSerializableExtra("list");
				mAdapter.setList(list);
				((WXMainFragmentActivity) getActivity()).setUnreadImageVisibility(
						intent.getIntExtra("count", 0) > 0 ? View.VISIBLE : View.GONE);
				WXApplication.getInstance().otherCount = intent.getIntExtra("otherCount", 0);
				setUnreadVisible();
			} else {
				loadSessions();
				// the tab's mark, the other child's count and the header rows
				((WXMainFragmentActivity) getActivity()).updateUnReadStatus();
			}
		}
	};

	/**
	 * 会话列表
	 */
	private class SessionAdapter extends ListViewAdapter<MsgContentItem> {

		SessionAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.message_listview_header_item, parent, false);
			}
			MsgContentItem item = mList.get(position);
			ImageView image = (ImageView) convertView.findViewById(R.id.message_listview_item_imageview);
			TextView title = (TextView) convertView.findViewById(R.id.message_listview_item_title_textview);
			// Group sessions show the current child's class name rather than a stored user name.
			if (!TextUtils.isEmpty(item.groupId)) {
				image.setImageResource(R.drawable.wx_message_group_icon);
				ChildrenItem child = LoginUtil.getChildrenItem(mContext);
				title.setText((child == null ? "" : Util.checkNull(child.classinfoName)) + "班级群");
			} else {
				image.setImageResource(R.drawable.wx_default_header);
				ImageLoader.getInstance().displayImage(item.header, image, WXApplication.getInstance().optionsCircle);
				if (TextUtils.isEmpty(item.userName)) {
					title.setText("陌生人");
				} else if ("1".equals(item.role)) {
					title.setText(item.userName + "老师");
				} else {
					title.setText(item.userName + (TextUtils.isEmpty(item.userAppellation) ? "" : "（" + item.userAppellation + "）"));
				}
			}
			CharSequence text;
			// Types "4", "2" and "3" show fixed labels for picture, voice and video; any other
			// type shows the text with emoji tokens rendered.
			if ("4".equals(item.type)) {
				text = "[图片]";
			} else if ("2".equals(item.type)) {
				text = "[语音]";
			} else if ("3".equals(item.type)) {
				text = "[视频]";
			} else {
				text = ExpressionUtil.handlerContent(mContext, Util.checkNull(item.text));
			}
			((TextView) convertView.findViewById(R.id.message_listview_item_content_textview)).setText(text);
			long time = 0;
			try {
				// An unparseable time becomes 0, and formatTime then leaves the date empty.
				time = Long.parseLong(item.time);
			} catch (Exception e) {
			}
			((TextView) convertView.findViewById(R.id.message_listview_item_date_textview)).setText(formatTime(time));
			setUnread((TextView) convertView.findViewById(R.id.message_listview_item_unread_text), item.unReadCount);
			return convertView;
		}
	}
}
