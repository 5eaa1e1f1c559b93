/*
 * Screen for reporting a contact: it shows a fixed list of reason labels plus a free-text box, and
 * the title-bar send button posts one combined report string as a "feedback" action to
 * "service/action". onCreate reads the contact name, builds the views, then binds listeners, in
 * that order, because the listeners use mSendView, mAdapter and mInputText. The handler field
 * receives the server reply. It clears the progress dialog and re-enables the button, and on
 * success closes the screen.
 */
package com.syvafen.wx.family.ui.contact;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.logic.model.ChildrenItem;
import com.syvafen.wx.family.logic.model.response.CommonResp;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.ui.contact.adapter.ReportListAdapter;
import com.syvafen.wx.family.util.CommonTitleUtil;
import com.syvafen.wx.family.util.HttpRequestUtil;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.ProgressUtil;
import com.syvafen.wx.family.util.Util;
import com.syvafen.wx.family.widget.NetHandler;

import java.util.Map;

public class ContactReportActivity extends BaseActivity {

	/**
	 * Reason labels given to the adapter; an index into this array is what the item click handler
	 * passes to setSelection.
	 */
	private String[] contents = { "色情低俗", "广告骚扰", "政治敏感", "谣言", "欺诈骗钱",
			"违法（暴力恐怖、违禁品等）", "侵犯举报（诽谤、抄袭、冒用）", "售假投诉" };

	private EditText mInputText;
	private ListView mListView;
	private View mSendView;
	private ReportListAdapter mAdapter;
	/**
	 * Contact name from the "name" intent extra; it goes through Util.checkNull before it is put
	 * in the report text.
	 */
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getActivityLayout());
		getBundle();
		initViews();
		bindListener();
	}

	private void getBundle() {
		name = getIntent().getStringExtra("name");
	}

	@Override
	public void initViews() {
		CommonTitleUtil.initCommonTitle(ContactReportActivity.this, "选择原因",
				"发送", false, false);
		mSendView = findViewById(R.id.common_title_right);

		mListView = (ListView) findViewById(R.id.contact_report_listview);
		mAdapter = new ReportListAdapter(mContext);
		mAdapter.setList(contents);
		mListView.setAdapter(mAdapter);

		mInputText = (EditText) findViewById(R.id.contact_report_edit_text);
		ScrollView scrollView = (ScrollView) findViewById(R.id.contact_report_scrollview);
		scrollView.smoothScrollBy(0, 0);
	}

	@Override
	public void bindListener() {
		mSendView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = mInputText.getText().toString().trim();
				// Sending needs a selected reason or typed text. With neither, only a toast is
				// shown. Typed text over 400 characters after trimming is also rejected.
				if (TextUtils.isEmpty(mAdapter.getSelectString()) && TextUtils.isEmpty(content)) {
					showToast("请选择或者填写举报原因");
				} else if (content.length() > 400) {
					showToast("输入原因超过400个字符，请删减后再提交");
				} else {
					StringBuffer sb = new StringBuffer();
					ChildrenItem item = LoginUtil.getChildrenItem(mContext);
					// The text starts with the logged-in child's student name if there is one,
					// then the report word and the contact name. The reason comes next: with both
					// "谣言" selected and "abc" typed, the tail is "谣言,abc".
					if (item != null) {
						sb.append(Util.checkNull(item.studentName) + "举报" + Util.checkNull(name));
					} else {
						sb.append("举报" + Util.checkNull(name));
					}
					if (!TextUtils.isEmpty(mAdapter.getSelectString()) && !TextUtils.isEmpty(content)) {
						sb.append(mAdapter.getSelectString() + "," + content);
					} else if (TextUtils.isEmpty(mAdapter.getSelectString())) {
						sb.append(content);
					} else {
						sb.append(mAdapter.getSelectString());
					}
					ProgressUtil.showProgressDialog(mContext, "正在提交举报信息...");
					// Disabled until the handler's onResponse turns it back on, so a second tap
					// cannot send a duplicate report while one is pending.
					mSendView.setEnabled(false);
					Map<String, String> params = HttpRequestUtil.getCommonParams("feedback");
					params.put("content", sb.toString());
					HttpRequestUtil.sendHttpPostCommonRequest(mContext,
							"service/action", params, CommonResp.class, handler);
				}
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener's position counts header rows, so the header count is subtracted.
				// With one header, position 3 selects reason index 2, and clicks outside the array
				// range are ignored.
				int newPosition = position - mListView.getHeaderViewsCount();
				if (newPosition >= 0 && newPosition <= contents.length - 1) {
					mAdapter.setSelection(newPosition);
				}
			}
		});
		// Keep the parent ScrollView from stealing scroll gestures while the input is touched
		mInputText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					// On finger lift the parent may intercept again. Returning false below leaves
					// the EditText's own touch handling in place.
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}
				return false;
			}
		});
	}

	@Override
	public int getActivityLayout() {
		return R.layout.wx_contact_report_activity;
	}

	private NetHandler handler = new NetHandler(false) {

		@Override
		public void onResponse() {
			// Undoes the progress dialog and button lock set up in the send click handler.
			super.onResponse();
			ProgressUtil.dismissProgressDialog();
			mSendView.setEnabled(true);
		}

		@Override
		public void onSuccess(String respNote, Message msg) {
			showToast("举报成功，稍后会处理您的举报");
			finish();
		}

		@Override
		public void onFailed(String respCode, String respNote, Message msg) {
			// The server's response note is shown to the user as is, and the screen stays open so
			// the report can be sent again.
			showToast(respNote);
		}
	};
}
