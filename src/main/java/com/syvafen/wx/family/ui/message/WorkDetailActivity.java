/*
 * Shows the stored notices of one type as swipeable pages, one page per item, and lets the user
 * share the page in view. onCreate reads the intent extras and starts a background query. When the
 * query returns, one WorkPagerView is built per item, but a page is filled with its item only when
 * it is the start page or is selected. The share button shows only for an item marked shareable
 * that has a share mark. A proximity sensor, registered from onResume to onPause, moves sound
 * between the speaker at the saved volume and the earpiece at full volume, and Back steps through
 * the current page's web history before closing.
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
import com.syvafen.wx.family.ui.message.adpter.WorkPagerAdapter;
import com.syvafen.wx.family.ui.message.view.WorkPagerView;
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
 * @Description: 作业详情
 * @FileName: com.syvafen.wx.family.ui.message.WorkDetailActivity.java
 */
public class WorkDetailActivity extends BaseActivity implements SensorEventListener {
    /**
     * 查询消息记录和类型
     */
    private NotificationMsgDBHelper mDbHelper;

    /**
     * 列表数据项
     */
    private List<MsgContentItem> mList;
    /**
     * 列表显示界面
     */
    private ViewPager mViewPager;
    /**
     * Page views at the same index as mList. The list stays empty until InitListTask finishes, so
     * each method that indexes it by the current item checks it for emptiness first.
     */
    private List<WorkPagerView> mViews;

    /**
     * 音量管理器
     */
    private AudioManager mAudioManager;
    private SensorManager mSensorManager;
    /**
     * The default proximity sensor, which can be null on devices without one; onPause checks for
     * that before reading its range.
     */
    private Sensor mSensor;

    /**
     * 页码数
     */
    private int pageCount;
    /**
     * 最后选中的位置
     */
    private int lastPosition;

    /**
     * 指定打开第几项
     */
    private int position;
    /**
     * 作业类型
     */
    private String type;
    /**
     * 分享按钮
     */
    private View mShareView;

    /**
     * 手势提示视图
     */
    private View mGestureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the music volume is saved before any sensor reading can change it.
        // getBundle starts the query before initViews runs, but onPostExecute runs on the main
        // thread after onCreate returns, so the views it uses are already set.
        super.onCreate(savedInstanceState);
        setContentView(getActivityLayout());
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Hardware volume keys adjust the music stream that the sensor logic also changes.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The speaker volume to restore whenever the sensor is uncovered or the screen pauses.
        volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        getBundle();
        initViews();
        bindListener();
    }

    @Override
    public void initViews() {
        CommonTitleUtil.initCommonTitle(this, "作业详情", R.drawable.wx_share_icon, false, false);
        mShareView = findViewById(R.id.common_title_right);
        // Hidden until a shareable item is shown, in onPostExecute or onPageSelected.
        mShareView.setVisibility(View.INVISIBLE);
        mViewPager = (ViewPager) findViewById(R.id.work_detail_viewpager);

        mGestureView = findViewById(R.id.pager_gesture_view);
        // Defaults to true, so the gesture hint appears until the user first taps it away.
        boolean show = SharedPreferencesUtil.getSharedPreferences(mContext, "SP_PAGER_GESTURE_VIEW_FIRST", true);
        if (show) {
            mGestureView.setVisibility(View.VISIBLE);
        }

        if (mViews == null) {
            mViews = new ArrayList<>();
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
        if (!ListUtil.isEmpty(mViews)) {
            // Calls the pause() function of the page loaded in the current web view so playback
            // stops while the screen is hidden.
            mViews.get(mViewPager.getCurrentItem()).getWebView().loadUrl("javascript:pause()");
        }
    }

    /**
     * 绑定事件
     */
    @Override
    public void bindListener() {
        mGestureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored as false, so later openings skip the hint.
                SharedPreferencesUtil.saveSharedPreferences(mContext, "SP_PAGER_GESTURE_VIEW_FIRST", false);
                mGestureView.setVisibility(View.GONE);
            }
        });
        mShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareDialog shareDialog = new ShareDialog(mContext, new ShareDialog.OnShareListener() {
                    @Override
                    public void onWXShare() {
                        startToShare("wx");
                    }

                    @Override
                    public void onQQShare() {
                        // An empty type makes startToShare leave out the type extra.
                        startToShare("");
                    }

                    @Override
                    public String onSMSShare() {
                        // Returns the item title followed by its share link, or null when the
                        // current item, its notice or its share mark is missing.
                        if (mList.get(mViewPager.getCurrentItem()) != null
                                && mList.get(mViewPager.getCurrentItem()).notice != null) {
                            MsgNoticeItem item = mList.get(mViewPager.getCurrentItem()).notice;
                            if (!TextUtils.isEmpty(item.shareMark)) {
                                return Util.checkNull(item.title) + "http://papi.example/pc_secureproxy/resource/page/notice_detail.html?noticeId=" + Util.checkNull(item.shareMark);
                            }
                        }
                        return null;
                    }

                    @Override
                    public String onURLCopy() {
                        // Same link as onSMSShare, without the title.
                        if (mList.get(mViewPager.getCurrentItem()) != null
                                && mList.get(mViewPager.getCurrentItem()).notice != null) {
                            MsgNoticeItem item = mList.get(mViewPager.getCurrentItem()).notice;
                            if (!TextUtils.isEmpty(item.shareMark)) {
                                return "http://papi.example/pc_secureproxy/resource/page/notice_detail.html?noticeId=" + Util.checkNull(item.shareMark);
                            }
                        }
                        return null;
                    }
                });
                shareDialog.showDialog();
            }
        });
    }

    /**
     * Starts WXEntryActivity for the current item. The type and url extras are added only when
     * non-empty, while content is always sent. Does nothing when the item or its notice is null.
     */
    private void startToShare(String type) {
        if (mList.get(mViewPager.getCurrentItem()) != null && mList.get(mViewPager.getCurrentItem()).notice != null) {
            MsgNoticeItem item = mList.get(mViewPager.getCurrentItem()).notice;
            Intent intent = new Intent(mContext, WXEntryActivity.class);
            if (!TextUtils.isEmpty(type)) {
                intent.putExtra("type", type);
            }
            if (!TextUtils.isEmpty(item.shareMark)) {
                intent.putExtra("url", "http://papi.example/pc_secureproxy/resource/page/notice_detail.html?noticeId=" + Util.checkNull(item.shareMark));
            }
            intent.putExtra("content", Util.checkNull(item.title));
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each Back press uses up one count of loads in the current page. With a count of 2 and
        // history present, two presses go back in the web view and the third closes the screen. A
        // count of zero, or no history, finishes at once.
        if (keyCode == KeyEvent.KEYCODE_BACK && !ListUtil.isEmpty(mViews)) {
            if (mViews.get(mViewPager.getCurrentItem()).loadCount > 0) {
                mViews.get(mViewPager.getCurrentItem()).loadCount--;
                if (mViews.get(mViewPager.getCurrentItem()).getWebView().canGoBack()) {
                    mViews.get(mViewPager.getCurrentItem()).getWebView().goBack();
                    return true;
                }
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public int getActivityLayout() {
        return R.layout.work_detail_activity;
    }

    /**
     * 获取Intent Bundle
     */
    private void getBundle() {
        position = getIntent().getIntExtra("position", 0);
        mDbHelper = new NotificationMsgDBHelper(mContext, LoginUtil
                .getUserId(mContext));
        position = getIntent().getIntExtra("position", 0);
        // Defaults to 1 page, so the query then loads 15 items.
        pageCount = getIntent().getIntExtra("page", 1);
        type = getIntent().getStringExtra("type");
        // Dismissed at the end of onPostExecute.
        ProgressUtil.showProgressDialog(mContext, "加载中...");
        new InitListTask().execute("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the proximity updates registered in onResume.
        mSensorManager.unregisterListener(this);
        // Leaves the earpiece communication mode that a covered sensor may have set.
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        if (!ListUtil.isEmpty(mViews)) {
            for (WorkPagerView pagerView : mViews) {
                pagerView.destory();
            }
        }
    }

    /**
     * Last proximity reading. It starts at 0, below any positive range, so an onPause before the
     * first reading still restores the speaker settings.
     */
    private float f_proximiny;

    private int volume;

    @Override
    public void onSensorChanged(SensorEvent event) {
        f_proximiny = event.values[0];
        // A reading at or above the maximum range counts as uncovered. With a range of 5, a
        // reading of 5 selects the speaker and 0 selects the earpiece.
        if (f_proximiny >= mSensor.getMaximumRange()) {
            // The mode toast appears only while the current page's player is playing.
            if (!ListUtil.isEmpty(mViews)
                    && mViews.get(mViewPager.getCurrentItem()).getMediaPlayer().isPlaying()) {
                showToast("当前为扬声器模式");
            }
            mAudioManager.setSpeakerphoneOn(true);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } else {
            if (!ListUtil.isEmpty(mViews)
                    && mViews.get(mViewPager.getCurrentItem()).getMediaPlayer().isPlaying()) {
                showToast("当前为听筒模式");
            }
            mAudioManager.setSpeakerphoneOn(false);//关闭扬声器
            // Speaker off plus communication mode sends sound to the earpiece, and the music
            // stream is raised to its maximum there.
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Runs the notice query off the main thread, then builds the pages and page listener on it.
     */
    private class InitListTask extends AsyncTask<String, Integer, ArrayList<MsgContentItem>> {
        @Override
        protected ArrayList<MsgContentItem> doInBackground(String... params) {
            // Loads pageCount pages of 15 rows from the first page, so every page the list had
            // opened is covered. For example, page 3 loads 45 items, which keeps a position taken
            // from that list within range.
            return mDbHelper.selectMsgBySelection(type, 1, pageCount * 15);
        }

        @Override
        protected void onPostExecute(ArrayList<MsgContentItem> result) {
            super.onPostExecute(result);
            mList = result;
            // An empty or null result is swapped for an empty list so the loop and adapter below
            // still run safely while the screen closes.
            if (ListUtil.isEmpty(mList)) {
                mList = new ArrayList<>();
                finish();
            }

            for (int i = 0; i < mList.size(); i++) {
                WorkPagerView view = new WorkPagerView(mContext);
                // Only the start page is filled here; other pages stay blank until onPageSelected
                // fills them.
                if (i == position && mList.get(position) != null) {
                    view.init(mList.get(position), mList.get(position).noticeId);
                    if (mList.get(position).notice != null
                            && "1".equals(mList.get(position).notice.isShare)
                            && !TextUtils.isEmpty(mList.get(position).notice.shareMark)) {
                        mShareView.setVisibility(View.VISIBLE);
                    }
                }
                mViews.add(view);
            }

            // The adapter shares mViews, so the page views built above are the ones shown.
            mViewPager.setAdapter(new WorkPagerAdapter(mViews));
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Reset on every selection so the button reflects only the new page's item.
                    mShareView.setVisibility(View.INVISIBLE);
                    // Guards the index against a list shorter than the page count.
                    if (mList.size() > position) {
                        WorkPagerView view = mViews.get(position);
                        if (mList.get(position) != null) {
                            view.init(mList.get(position), mList.get(position).noticeId);
                            if (mList.get(position).notice != null
                                    && "1".equals(mList.get(position).notice.isShare)
                                    && !TextUtils.isEmpty(mList.get(position).notice.shareMark)) {
                                mShareView.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // Pauses the page being left; lastPosition starts at 0 and then follows each
                    // selection.
                    if (lastPosition != position) {
                        mViews.get(lastPosition).getWebView().loadUrl("javascript:pause()");
                    }
                    lastPosition = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // Opens at the requested item, which takes the place of any page listener call for the
            // start page made before this point.
            mViewPager.setCurrentItem(position);
            // Closes the dialog opened in getBundle, after the pages are in place.
            ProgressUtil.dismissProgressDialog();
        }
    }
}
