/*
 * Shows the user's feedback history as a chat list and lets the user submit new feedback.
 * initViews requests the first history page at once; each pull-refresh asks for the next page,
 * which listHandler reverses and puts ahead of what is already shown. Submitting checks the text,
 * posts it through handler, and on success adds a local item to the end of the list instead of
 * reloading. Both handlers share mList and the adapter. page is the only paging state: onRefresh
 * advances it and listHandler steps it back on empty or failed replies.
 */
package com.syvafen.wx.family.ui.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.model.FeedBackItem;
import com.syvafen.wx.family.logic.model.response.CommonResp;
import com.syvafen.wx.family.logic.model.response.FeedbackListResp;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.ui.message.view.ChatListView;
import com.syvafen.wx.family.ui.setting.adapter.FeedBackListAdapter;
import com.syvafen.wx.family.util.CommonTitleUtil;
import com.syvafen.wx.family.util.HttpRequestUtil;
import com.syvafen.wx.family.util.ListUtil;
import com.syvafen.wx.family.util.ProgressUtil;
import com.syvafen.wx.family.util.Util;
import com.syvafen.wx.family.widget.NetHandler;

import java.util.ArrayList;
import java.util.Map;

/**
 * @说明 意见反馈页面
 *
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener{
	private EditText feedbackEditText = null;//意见编辑框
	private TextView mSubmitText;//提交文字
	private ChatListView mListView;//聊天列表
	private FeedBackListAdapter mAdapter;//聊天适配器
	/**
	 * Shared by both handlers and the adapter; history pages go at the front and sent items at the
	 * end.
	 */
	private ArrayList<FeedBackItem> mList = new ArrayList<FeedBackItem>();
	private int page = 1;//当前页
	private int num = 10;//每页条数
	private String content;//用户填写的要求
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getActivityLayout());
		initViews();
		bindListener();
	}
	
	private NetHandler handler = new NetHandler(true) {
		@Override
		public void onResponse() {
			// Undoes the submit state from onClick by closing the progress dialog and enabling the
			// button again, so the user can submit once more.
			super.onResponse();
			ProgressUtil.dismissProgressDialog();
			mSubmitText.setEnabled(true);
		}
		@Override
		public void onSuccess(String errMsg, Message msg) {
			feedbackEditText.setText("");
			//刷新ListView
			FeedBackItem item = new FeedBackItem();
			// Uses the text saved at submit time, because the edit box was just cleared. The time
			// is the current milliseconds plus the application's timeDifference, stored as a
			// string.
			item.content = content;
			item.createName = "我";
			item.createTime = (System.currentTimeMillis()+WXApplication.getInstance().timeDifference)+"";
			mList.add(item);
			mAdapter.setList(mList);
			setListViewSelection();
			
		}

		@Override
		public void onFailed(String errCode, String errMsg, Message msg) {
			showToast(errMsg);
		}
	};
	
	private Handler listHandler = new NetHandler(false) {
		@Override
		public void onResponse() {
			super.onResponse();
			mListView.stopLoadMore();
		}
		@Override
		public void onSuccess(String errMsg, Message msg) {
			if(msg != null && msg.obj instanceof FeedbackListResp){
				FeedbackListResp result = (FeedbackListResp) msg.obj; 
				if(!ListUtil.isEmpty(result.feedBackList)){
					// A page with fewer than num (10) entries is the last one, so pull-refresh is
					// turned off; for example 7 entries turn it off and 10 keep it on.
					if(result.feedBackList.size() < num){
						mListView.setPullRefreshEnable(false);
					}
					else{
						mListView.setPullRefreshEnable(true);
					}
					//当前页数据
					ArrayList<FeedBackItem> mTempList = result.feedBackList;
					ArrayList<FeedBackItem> tempList = new ArrayList<FeedBackItem>();
					int mTempSize = mTempList.size();
					// Copies the page in reverse order, so a page [a, b, c] ends up as c, b, a
					// ahead of the entries already shown.
					for (int i = mTempSize-1; i >= 0; i--) {
						tempList.add(mTempList.get(i));
					}
					mList.addAll(0, tempList);
					mAdapter.setList(mList);
					// After prepending, this position is the first entry that was shown before;
					// with 10 new entries it is position 10, so the view does not jump.
					mListView.setSelection(tempList.size());
				}
				else{
					// An empty page ends the history. The toast is shown only after a
					// pull-refresh, and the page number is stepped back.
					mListView.setPullRefreshEnable(false);
					if(page != 1)
						showToast("无更多数据");
					page--;
				}
			}
		}

		@Override
		public void onFailed(String errCode, String errMsg, Message msg) {
			// The page advanced in onRefresh did not arrive, so the next pull asks for it again.
			page--;
			showToast(errMsg);
		}

		@Override
		public void netTimeout() {
			// Timeouts, network errors and other errors also step back the page advanced in
			// onRefresh.
			super.netTimeout();
			page--;
		}

		@Override
		public void networkErr() {
			super.networkErr();
			page--;
		}

		@Override
		public void otherErr() {
			super.otherErr();
			page--;
		}
	};

	@Override
	public void initViews() {
		CommonTitleUtil.initCommonTitle(this, getString(R.string.ysh_feedbak), getString(R.string.ysh_feedback_submit), false, true);
		feedbackEditText = (EditText) findViewById(R.id.feedback_edittext);
		mSubmitText = (TextView) findViewById(R.id.feedback_send);
		mListView = (ChatListView) findViewById(R.id.feedback_listview);
		// Loading more at the bottom is off and onLoadMore is empty; older history arrives only
		// through pull-refresh.
		mListView.setPullLoadEnable(false);
		mAdapter = new FeedBackListAdapter(mContext);
		mAdapter.setListView(mListView);
		mAdapter.setList(mList);
		mListView.setAdapter(mAdapter);
		
		//聊天记录
		sendListRequest();
	}

	@Override
	public void bindListener() {
		mSubmitText.setOnClickListener(this);
		mListView.setXListViewListener(new ChatListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				// Advances before the request. The list handler steps it back when the page is
				// empty or the request fails.
				page++;
				sendListRequest();
			}
			
			@Override
			public void onLoadMore() {
				
			}
		});
		feedbackEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Scrolls to the newest entry when the edit box gains focus or is tapped.
					setListViewSelection();
				}
			}
		});
		feedbackEditText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setListViewSelection();
			}
		});
	}

	@Override
	public int getActivityLayout() {
		return R.layout.wx_feedback_activity;
	}

	@Override
	public void onClick(View v) {
		if (v == mSubmitText) {
			// 判断内容是否为空或大于500字
			String feedback = feedbackEditText.getText().toString().trim();
			if (TextUtils.isEmpty(feedback)) {
				showToast("请输入您的反馈意见");
			} else if (feedback.length() > 500) {
				showToast("反馈意见超过500个字符，请删减后再提交");
			} else {
				// Saved so that handler's onSuccess can build the local item from it.
				content = feedback;
				// 提交反馈意见信息
				ProgressUtil.showProgressDialog(this, "提交中...");
				// Disabled until handler's onResponse, so a second tap cannot send the same
				// feedback twice.
				mSubmitText.setEnabled(false);
				Map<String, String> param = HttpRequestUtil.getCommonParams("feedback");
				param.put("content", feedback);
				param.put("clientType", "1");
				param.put("currentVersion", Util.getApkVersionName(mContext));
				HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", param, CommonResp.class, handler);
			}
		}
	}
	
	/**
	 * @说明 请求聊天列表
	 */
	private void sendListRequest(){
		Map<String, String> params = HttpRequestUtil.getCommonParams("feedbackList");
		// page and rows go as strings, such as "2" and "10" for the second pull.
		params.put("page", page+"");
		params.put("rows", num+"");
		HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", params, FeedbackListResp.class, listHandler);
		
	}

	/**
	 * @说明 设置选中item
	 */
	private void setListViewSelection(){
		// Does nothing on an empty list, so no invalid selection is set.
		if(!ListUtil.isEmpty(mList)){
			if(mList.size() > 0){
				mListView.setSelection(mList.size()-1);
			}
		}
	}
}
