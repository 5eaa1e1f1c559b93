/*
 * Shows stored notification messages as swipeable pages, one NotificationPagerView per message,
 * opening at the page the caller chose. onCreate reads the intent extras in getBundle, which
 * starts InitListTask to load the messages off the main thread. Its onPostExecute builds the
 * pages, the adapter and the page listener, so mList and mViews are filled only after that
 * callback. A page is initialised when it is selected, and the share button appears only for
 * notices marked shareable. While the screen is in front, the proximity sensor switches audio
 * between the speaker and the earpiece, and the saved media volume is restored on leaving.
 */
package com.syvafen.wx.family.ui.message;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.logic.model.MsgContentItem;
import com.syvafen.wx.family.logic.model.MsgNoticeItem;
import com.syvafen.wx.family.service.database.NotificationMsgDBHelper;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.ui.message.adpter.NotificationPagerAdapter;
import com.syvafen.wx.family.ui.message.view.NotificationPagerView;
import com.syvafen.wx.family.ui.view.ShareDialog;
import com.syvafen.wx.family.util.CommonTitleUtil;
import com.syvafen.wx.family.util.ListUtil;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.ProgressUtil;
import com.syvafen.wx.family.util.SharedPreferencesUtil;
import com.syvafen.wx.family.util.Util;
import com.syvafen.wx.family.wxapi.WXEntryActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知详情
 */
public class NotificationDetailActivity extends BaseActivity implements SensorEventListener {

	private ViewPager mViewPager;

	/**
	 * Messages loaded by InitListTask; null until onPostExecute runs, and index-aligned with
	 * mViews so one pager position picks both.
	 */
	private List<MsgContentItem> mList;

	private NotificationMsgDBHelper mDbHelper;

	/**
	 * From the "flag" extra, default true; passed to every page's init.
	 */
	private boolean canReply;

	/**
	 * Page to open first, from the "position" extra, default 0.
	 */
	private int position;

	/**
	 * Page selected before the latest one, used to pause its web content on a swipe; starts at 0.
	 */
	private int lastPosition;

	/**
	 * From the "type" extra; "sysMsg" loads by type, and any other value, null included, uses the
	 * school and class selection.
	 */
	private String type;

	/**
	 * Created in initViews, which runs before the task can finish, and filled in onPostExecute.
	 */
	private List<NotificationPagerView> mViews;

	private SensorManager mSensorManager;
	
	//传感器  
    private Sensor mSensor;  
    
    //跟音频相关的管理器
    private AudioManager mAudioManager;
    
    //传感器的距离值  
    private float f_proximiny;
    
    /**
     * Media volume read in onCreate; restored whenever the sensor reads far or the activity pauses
     * with the sensor covered.
     */
    private int volume;
    
    /**
     * Number of list pages the caller had loaded; with pageCount 3 the query asks for three times
     * ROW_COUNT rows starting at row 1.
     */
    private int pageCount;

    //每一个page的引导蒙版
	private View mGestureView;
	
	/**
	 * Right button of the title bar, used for sharing; invisible until a shareable notice is
	 * shown.
	 */
	private View mShareView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(getActivityLayout());
        mAudioManager=(AudioManager)getSystemService(AUDIO_SERVICE);  
        mSensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);  
        mSensor=mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);  
        // Hardware volume keys then adjust the media stream, the one the sensor logic changes.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //获取当前媒体音量  
        volume=mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);  
        // getBundle starts the async load before initViews runs; both run on the main thread, so
        // the views exist before onPostExecute uses them.
        getBundle();
		this.initViews();
		this.bindListener();
	}

	@Override
	public void initViews() {
		CommonTitleUtil.initCommonTitle(this, "通知详情", R.drawable.wx_share_icon,false,false);
		mShareView = findViewById(R.id.common_title_right);
		mShareView.setVisibility(View.INVISIBLE);
		mViewPager = (ViewPager) findViewById(R.id.notification_detail_viewpager);
		mGestureView = findViewById(R.id.pager_gesture_view);
		// The flag defaults to true, so the guide overlay shows until it is tapped once, which
		// stores false.
		boolean isFirst = SharedPreferencesUtil.getSharedPreferences(mContext,
                "SP_PAGER_GESTURE_VIEW_FIRST",true);
		
		if(isFirst){
			mGestureView.setVisibility(View.VISIBLE);
		}
        
		if (mViews == null) {
			mViews = new ArrayList<NotificationPagerView>();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The sensor is heard only while the screen is in front; onPause stops it.
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);
		// A covered sensor routed sound to the earpiece at full volume: back to the speaker at the
		// saved volume. onResume's next reading routes it again if the sensor is still covered.
		if (mSensor != null && f_proximiny < mSensor.getMaximumRange()) {
			mAudioManager.setSpeakerphoneOn(true);
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
		if(!ListUtil.isEmpty(mViews)){
			// Calls the page script's pause() in the current page's WebView, so playback stops
			// when the screen leaves the front.
			mViews.get(mViewPager.getCurrentItem()).getWebView().loadUrl("javascript:pause()");
		}
	}

	@Override
	public void bindListener() {
		mGestureView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferencesUtil.saveSharedPreferences(mContext, "SP_PAGER_GESTURE_VIEW_FIRST", false);
				mGestureView.setVisibility(View.GONE);
			}
		});
		
		mShareView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each callback reads the notice of the page shown at that moment, so sharing
				// follows the swiped page.
				ShareDialog mDialog = new ShareDialog(mContext, new ShareDialog.OnShareListener() {
					
					@Override
					public String onURLCopy() {
						// Stays null when the page's item, its notice or its shareMark is missing;
						// otherwise the link carries the shareMark as noticeId.
						String url = null;
						if(mList.get(mViewPager.getCurrentItem()) != null && mList.get(mViewPager.getCurrentItem()).notice != null){
							MsgNoticeItem item = mList.get(mViewPager.getCurrentItem()).notice;
							if(!TextUtils.isEmpty(item.shareMark)){
								url = "http://api.school.example/pc_secureproxy/resource/page/notice_detail.html?noticeId="+Util.checkNull(item.shareMark);
							}
						}
						return url;
					}
					
					@Override
					public void onWXShare() {
						startToShare("wx");
					}
					
					@Override
					public void onQQShare() {
						// An empty type puts no "type" extra, so WXEntryActivity gets only url and
						// content.
						startToShare("");
					}
					
					@Override
					public String onSMSShare() {
						String content = null;
						if(mList.get(mViewPager.getCurrentItem()) != null && mList.get(mViewPager.getCurrentItem()).notice != null){
							MsgNoticeItem item = mList.get(mViewPager.getCurrentItem()).notice;
							if(!TextUtils.isEmpty(item.shareMark)){
								// The title is joined directly to the link, with no separator.
								content = Util.checkNull(item.title)+"http://api.school.example/pc_secureproxy/resource/page/notice_detail.html?noticeId="+Util.checkNull(item.shareMark);
							}
						}
						return content;
					}
				});
				mDialog.showDialog();
				
			}
		});
		
	}
	
	/**
	 * Starts WXEntryActivity with the title as content, and a url only when shareMark is set;
	 * nothing starts when the current item or its notice is null.
	 */
	private void startToShare(String type){
		if(mList.get(mViewPager.getCurrentItem()) != null && mList.get(mViewPager.getCurrentItem()).notice != null){
			MsgNoticeItem item = mList.get(mViewPager.getCurrentItem()).notice;
			Intent intent = new Intent(mContext, WXEntryActivity.class);
			if(!TextUtils.isEmpty(type)){
				intent.putExtra("type", type);
			}
			if(!TextUtils.isEmpty(item.shareMark)){
				intent.putExtra("url", "http://api.school.example/pc_secureproxy/resource/page/notice_detail.html?noticeId="+Util.checkNull(item.shareMark));
			}
			intent.putExtra("content", Util.checkNull(item.title));
			startActivity(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks back through the current page's WebView history while loadCount is
		// above zero, taking one off per press. For example, with loadCount 1 and history, one
		// press goes back; the next press finishes the activity.
		if (keyCode==KeyEvent.KEYCODE_BACK && !ListUtil.isEmpty(mViews)){  
			if(mViews.get(mViewPager.getCurrentItem()).loadCount > 0){
				mViews.get(mViewPager.getCurrentItem()).loadCount--;
				if(mViews.get(mViewPager.getCurrentItem()).getWebView().canGoBack()){
	        		mViews.get(mViewPager.getCurrentItem()).getWebView().goBack();
	        		return true;
	        	} 
			}
        	finish();
        }
		// Other keys, and back with no pages, fall through to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	private void getBundle() {
		// Opens the message store of the logged-in user.
		mDbHelper = new NotificationMsgDBHelper(mContext, LoginUtil.getUserId(mContext));
		canReply = getIntent().getBooleanExtra("flag", true);
		position = getIntent().getIntExtra("position", 0);
		pageCount = getIntent().getIntExtra("page", 1);
		type = getIntent().getStringExtra("type");
		// The dialog stays up until onPostExecute dismisses it.
		ProgressUtil.showProgressDialog(mContext, "加载中...");
		new InitListTask().execute("");
	}

	@Override
	public int getActivityLayout() {
		return R.layout.message_detail_activity;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSensorManager.unregisterListener(this);
		// Leaves the communication mode that a covered sensor may have set.
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
		if(!ListUtil.isEmpty(mViews)){
			// Releases each page's resources.
			for(NotificationPagerView view : mViews){
				view.destory();
			}
		}
		
	}

	/**
	 * 初始化列表
	 */
	private class InitListTask extends AsyncTask<String, Integer, ArrayList<MsgContentItem>> {

		@Override
		protected ArrayList<MsgContentItem> doInBackground(String... arg0) {
			String selection = null;
			ArrayList<MsgContentItem> list = null;
			if("sysMsg".equals(type)){
				// System messages are selected by type and page, from page 1 up to pageCount
				// pages' worth of rows.
				list = mDbHelper.selectMsgByPage(type, 1, pageCount * NotificationListActivity.ROW_COUNT);
			}else{
				// Matches msgType values built as prefix plus id: school messages for the school
				// or student, class and class-personal messages for the class or student, pregist
				// messages for the user, and any schoolMsg type outside LoginUtil's exclusion
				// list.
				selection = " msgType = '" + "schoolMsg" + LoginUtil.getSchoolId(mContext) + "'"+" or msgType = '" + "schoolMsg" + LoginUtil.getStudentId(mContext) + "'"+" or msgType = '" + "classMsg"+ LoginUtil.getClassinfoId(mContext) + "'"+" or msgType = '" + "classMsg" + LoginUtil.getStudentId(mContext) + "'"+" or msgType = '" + "classPersonalMsg"+ LoginUtil.getClassinfoId(mContext) + "'"+" or msgType = '" + "classPersonalMsg" + LoginUtil.getStudentId(mContext)+ "'"+" or msgType = '" + "pregistMsg" + LoginUtil.getUserId(mContext)+"'"+" or ( msgType like '" + "schoolMsg" + "%' and msgType not in ("+LoginUtil.getNotInSql(mContext)+"))";
				list = mDbHelper.selectMsgBySelection(selection, 1, pageCount * NotificationListActivity.ROW_COUNT);
			}
			
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<MsgContentItem> result) {
			super.onPostExecute(result);
			ProgressUtil.dismissProgressDialog();
			mList = result;
			// A null or empty result becomes an empty list, so the loop adds no pages, and the
			// activity finishes.
			if(ListUtil.isEmpty(mList)){
				mList = new ArrayList<MsgContentItem>();
				finish();
			}
			NotificationPagerView mView;
			for (int i = 0; i < mList.size(); i++) {
				mView = new NotificationPagerView(mContext);
				// 避免mList.size()和position越界的情况
				if ((i == position) && (mList.get(position) != null)) {
					mView.init(mList.get(position), mList.get(position).noticeId,
							canReply);
					if (mList.get(position).notice !=null && "1".equals(mList.get(position).notice.isShare)) {
						if(!TextUtils.isEmpty(mList.get(position).notice.shareMark)){
							mShareView.setVisibility(View.VISIBLE);
						}
					}
				}
				mViews.add(mView);
			}
			// The adapter holds the same mViews list the rest of the activity indexes.
			mViewPager.setAdapter(new NotificationPagerAdapter(mViews));
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					// The share button is hidden on every page change and shown again only for a
					// notice whose isShare is "1" and whose shareMark is set.
					mShareView.setVisibility(View.INVISIBLE);
					// init runs on every selection, including a return to a page already seen.
					if(mList.size() > position){
						NotificationPagerView mView = mViews.get(position);
						if (mList.get(position) != null) {
							mView.init(mList.get(position), mList.get(position).noticeId,
									canReply);
							if (mList.get(position).notice !=null && "1".equals(mList.get(position).notice.isShare)
									&& !TextUtils.isEmpty(mList.get(position).notice.shareMark)) {
								mShareView.setVisibility(View.VISIBLE);
							}
						}
						
					}

					// Pauses the page being left, so two pages don't play at once.
					if (lastPosition != position) {
						mViews.get(lastPosition).getWebView().loadUrl("javascript:pause()");
					}
					lastPosition = position;
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {
					
				}
			});
			// The loop above already initialised this page, so it shows content even when the
			// pager reports no page change.
			mViewPager.setCurrentItem(position);
		}

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The value is the distance in centimetres; a reading at or above the sensor's maximum
		// range is taken as nothing near.
		f_proximiny=event.values[0];//赋值给全局变量  
        if(f_proximiny>=mSensor.getMaximumRange()){//当距离值大于等于最大  
        	//如果正在播放语音
        	if(!ListUtil.isEmpty(mViews)){
        		// The toast appears only while the current page's player is playing.
        		if(mViews.get(mViewPager.getCurrentItem()).getMediaPlayer().isPlaying()){
        			showToast("当前为扬声器模式");
        		}
        	}
        	
            // Far: sound goes to the speaker in normal mode at the saved volume.
            mAudioManager.setSpeakerphoneOn(true);//使用扬声器播放  
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);  
        }   
        else{//小于最大距离  
        	//如果正在播放语音
        	if(!ListUtil.isEmpty(mViews)){
        		if(mViews.get(mViewPager.getCurrentItem()).getMediaPlayer().isPlaying()){
        			showToast("当前为听筒模式");
        		}
        	}
        	
            // Near: sound goes to the earpiece in communication mode, with the media volume raised
            // to the stream's maximum.
            mAudioManager.setSpeakerphoneOn(false);//关闭扬声器
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);//表示管理通话状态
            //把声音设定成Earpiece（听筒）出来，设定为正在通话中
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);  
        }  
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

}
