/*
 * Shows the per-subject scores of one exam, named by the "name" and "id" extras of the launching
 * intent. The name becomes the screen title, and the id is posted as examinationId in a
 * "subjectScores" request. initViews shows the loading state and sends the first request.
 * Pull-to-refresh sends it again only while isReady is true, and the handler's onResponse sets
 * that flag back to true. onSuccess fills the adapter, and only when the response carries a
 * non-empty list.
 */
package com.syvafen.wx.family.ui.grade;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.logic.model.ExamScoreItem;
import com.syvafen.wx.family.logic.model.response.ExamScoreResp;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.ui.grade.adapter.ExamScoreListAdapter;
import com.syvafen.wx.family.util.CommonTitleUtil;
import com.syvafen.wx.family.util.HttpRequestUtil;
import com.syvafen.wx.family.util.ListUtil;
import com.syvafen.wx.family.util.Util;
import com.syvafen.wx.family.widget.LoadDataLayout;
import com.syvafen.wx.family.widget.NetHandler;
import com.syvafen.wx.family.widget.swipe.SwipeRefreshListView;

import java.util.ArrayList;
import java.util.Map;

/***
 * 成绩
 * @ClassName: ExamScoreActivity 
 *
 */
public class ExamScoreActivity extends BaseActivity {

	private SwipeRefreshListView mListView;
	private ExamScoreListAdapter mAdapter;
	private LoadDataLayout loadingLayout;
	private View mainLayout;
	
	/**
	 * Starts empty and is given to the adapter before any data arrives; onSuccess replaces the
	 * reference with the response list and hands that to the adapter again.
	 */
	private ArrayList<ExamScoreItem> mList = new ArrayList<ExamScoreItem>();
	/**
	 * Gate for pull-to-refresh: cleared when a refresh request is sent and set again in
	 * onResponse, so repeated pulls send one request at a time.
	 */
	private boolean isReady = true;
	private String name;
	private String id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getActivityLayout());
		
		// Must run before initViews, which reads name for the title and, through sendRequest, id
		// for the request.
		getBundle();
		initViews();
		bindListener();
	}
	
	private void getBundle(){
		name = getIntent().getStringExtra("name");
		id = getIntent().getStringExtra("id");
	}
	
	@Override
	public void initViews() {
		CommonTitleUtil.initCommonTitle(this, Util.checkNull(name), null, false, true);
		
		mListView = (SwipeRefreshListView) findViewById(R.id.exam_score_listview);
		mainLayout = findViewById(R.id.exam_score_layout_main);
		loadingLayout = (LoadDataLayout) findViewById(R.id.exam_score_layout_load_data);
		loadingLayout.setMainLayout(mainLayout);
		loadingLayout.setImageAndText(R.drawable.wx_notification_empty_icon, "成绩还未公布...");
		
		// Only pull-to-refresh is enabled; load-more stays off because one response carries the
		// whole score list.
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);
		
		mAdapter = new ExamScoreListAdapter(mContext);
		
		mAdapter.setListView(mListView);
		mAdapter.setList(mList);
		mListView.setAdapter(mAdapter);
		
		// Shows the loading state before the first request goes out.
		loadingLayout.showLayoutByLoadDataState(LoadDataLayout.STATE_LOAD_DATA);
		sendRequest();
	}

	@Override
	public void bindListener() {
		mListView.setXListViewListener(new SwipeRefreshListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				if(isReady){
					isReady = false;
					sendRequest();
				}
			}
			
			@Override
			public void onLoadMore() {
				
			}
		});
	}
	
	//获取数据
	private void sendRequest(){
		Map<String, String> params = HttpRequestUtil.getCommonParams("subjectScores");
		// id is the examinationId that GradeExamActivity puts under the "id" extra when a row is
		// tapped.
		params.put("examinationId", id);
		HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", params, ExamScoreResp.class, handler);
	}
	
	private Handler handler = new NetHandler() {
		
		@Override
		public void onResponse() {
			super.onResponse();
			// onResponse sets the no-content state and onSuccess sets the success state, so when
			// onResponse runs without onSuccess the empty icon and "成绩还未公布..." stay on screen.
			loadingLayout.showLayoutByLoadDataState(LoadDataLayout.STATE_LOAD_DATA_NO_CONTENT);
			isReady = true;
			// Stops both indicators so a finished pull-to-refresh stops animating.
			mListView.stopLoadMore();
        	mListView.stopRefresh();
		}
		
		@Override
		public void onSuccess(String successCode, Message msg) {
			loadingLayout.showLayoutByLoadDataState(LoadDataLayout.STATE_LOAD_DATA_SUCCESS);
			// The type check keeps a different object in msg.obj from being cast.
			if (msg.obj != null && msg.obj instanceof ExamScoreResp) {
				ExamScoreResp resp = (ExamScoreResp) msg.obj;
				// A null or empty list leaves the rows already shown, so a refresh that returns
				// nothing does not clear the screen.
				if(!ListUtil.isEmpty(resp.subjectScores)){
					mList = resp.subjectScores;
			        mAdapter.setList(mList);
				}
			}
		}

		@Override
		public void onFailed(String errCode, String errMessage, Message msg) {
			
		}
	};

	@Override
	public int getActivityLayout() {
		return R.layout.wx_exam_score_activity;
	}
	

}
