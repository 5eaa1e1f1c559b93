/*
 * Lists the exams of the current grade and opens one exam's scores on tap. initViews shows the
 * loading state and posts an "examinationList" request. onSuccess fills a header line built from
 * the school year and grade name and, when the list is non-empty, the adapter. Pull-to-refresh
 * sends the request again only while isReady is true, and onResponse sets that flag back to true.
 * A row click maps the list position to an ExamItem and starts ExamScoreActivity with the exam's
 * name and id as extras.
 */
package com.syvafen.wx.family.ui.grade;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.logic.model.ExamItem;
import com.syvafen.wx.family.logic.model.response.GradeExamResp;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.ui.grade.adapter.GradeExamListAdapter;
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
 * @ClassName: GradeExamActivity 
 *
 */
public class GradeExamActivity extends BaseActivity {

	private SwipeRefreshListView mListView;
	private GradeExamListAdapter mAdapter;
	private TextView mGradeNameText;
	private LoadDataLayout loadingLayout;
	private View mainLayout;
	
	private ArrayList<ExamItem> mList = new ArrayList<ExamItem>();
	/**
	 * Cleared when a refresh request is sent and set again in onResponse, so only one
	 * pull-to-refresh request is in flight at a time.
	 */
	private boolean isReady = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getActivityLayout());
		
		initViews();
		bindListener();
	}

	@Override
	public void initViews() {
		CommonTitleUtil.initCommonTitle(this, "成绩", null, false, true);
		
		// Header line above the list; it is filled only in onSuccess.
		mGradeNameText = (TextView) findViewById(R.id.grade_name_text);
		mListView = (SwipeRefreshListView) findViewById(R.id.grade_listview);
		mainLayout = findViewById(R.id.grade_layout_main);
		loadingLayout = (LoadDataLayout) findViewById(R.id.grade_layout_load_data);
		loadingLayout.setMainLayout(mainLayout);
		loadingLayout.setImageAndText(R.drawable.wx_notification_empty_icon, "还没有成绩录入呢...");
		
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);
		
		mAdapter = new GradeExamListAdapter(mContext);
		
		mAdapter.setListView(mListView);
		mAdapter.setList(mList);
		mListView.setAdapter(mAdapter);
		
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
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ListView positions count header rows, so they are subtracted; with one header,
				// tapping position 1 opens mList.get(0). The range check drops taps on headers and
				// any rows past the list.
				int index = position - mListView.getHeaderViewsCount();
				if(index>=0 && index<=mList.size()-1){
					ExamItem mItem = mList.get(index);
					if(mItem!=null){
						Intent mIntent = new Intent(mContext, ExamScoreActivity.class);
						// The keys "name" and "id" must match the ones ExamScoreActivity.getBundle
						// reads.
						mIntent.putExtra("name", mItem.examinationName);
						mIntent.putExtra("id", mItem.examinationId);
						startActivity(mIntent);
					}
				}
			}
		});
	}
	
	
	//获取数据
	private void sendRequest(){
		// Sends only the common parameters for "examinationList"; no exam id is needed here.
		Map<String, String> params = HttpRequestUtil.getCommonParams("examinationList");
		HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", params, GradeExamResp.class, handler);
	}
	
	private Handler handler = new NetHandler() {
		
		@Override
		public void onResponse() {
			super.onResponse();
			// Stays the shown state unless onSuccess later switches to success, so "还没有成绩录入呢..."
			// appears when nothing succeeds.
			loadingLayout.showLayoutByLoadDataState(LoadDataLayout.STATE_LOAD_DATA_NO_CONTENT);
			isReady = true;
			mListView.stopLoadMore();
        	mListView.stopRefresh();
		}
		
		@Override
		public void onSuccess(String successCode, Message msg) {
			loadingLayout.showLayoutByLoadDataState(LoadDataLayout.STATE_LOAD_DATA_SUCCESS);
			if (msg.obj != null && msg.obj instanceof GradeExamResp) {
				GradeExamResp resp = (GradeExamResp) msg.obj;
				StringBuffer strBuff = new StringBuffer();
				// For a school year N the header reads "N-(N+1)学年 " followed by the grade name; it
				// is written even when the exam list is empty.
				strBuff.append(resp.schoolYear).append("-").append(resp.schoolYear + 1).append("学年 ");
			    strBuff.append(Util.checkNull(resp.gradeName));
			    mGradeNameText.setText(strBuff.toString());
			    
				// A null or empty list keeps the rows already shown rather than clearing them.
				if(!ListUtil.isEmpty(resp.examinationList)){
					mList = resp.examinationList;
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
		return R.layout.wx_grade_activity;
	}

	

}
