/*
 * Shows the homework notice list, cached in a local database and refreshed from the server. On
 * create and on pull-to-refresh it asks for the latest notices. On load-more it asks for notices
 * that continue from the last loaded row. Each successful response is written to the database, and
 * the visible list is then re-read page by page from there. The fields page, isAppend, isReady and
 * clearCache carry state from the listeners that start a request to the response handler and
 * getListByPage, which read and reset them. Deletes, item clicks and read-status broadcasts all
 * work on the same in-memory list and database selection.
 */
package com.syvafen.wx.family.ui.message;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.logic.model.MsgContentItem;
import com.syvafen.wx.family.logic.model.NoticeMessageBean;
import com.syvafen.wx.family.logic.model.response.NotificationListResp;
import com.syvafen.wx.family.service.database.NotificationMsgDBHelper;
import com.syvafen.wx.family.service.database.NotificationReadStatusDBHelper;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.ui.message.adpter.WorkListAdapter;
import com.syvafen.wx.family.ui.message.listener.MsgHandleListener;
import com.syvafen.wx.family.util.CommonTitleUtil;
import com.syvafen.wx.family.util.HttpRequestUtil;
import com.syvafen.wx.family.util.ListUtil;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.ProgressUtil;
import com.syvafen.wx.family.widget.LoadDataLayout;
import com.syvafen.wx.family.widget.NetHandler;
import com.syvafen.wx.family.widget.swipe.SwipeRefreshListView;

import java.util.ArrayList;
import java.util.Map;

/**
 * <p>Title:WorkActivity.java</p>
 * <p>Description:作业Activity</p>
 */
public class WorkActivity extends BaseActivity {
    private SwipeRefreshListView mListView;
    private WorkListAdapter mAdapter;
    private ArrayList<MsgContentItem> mList = new ArrayList<MsgContentItem>();
    /**
     * One-based page of the local database listing, 15 rows per page; page N shows rows up to N *
     * 15.
     */
    private int page = 1;
    /**
     * Cleared when a refresh or load-more starts and set again in onResponse, so a second pull is
     * ignored while one request is running.
     */
    private boolean isReady = true;
    private boolean isAppend = false;
    private boolean canLoadMore = true;// 是否还有更多数据
    /**
     * When true, the next saved response first deletes every cached row matching type, so a
     * refresh replaces the cache instead of adding to it.
     */
    private boolean clearCache = false;
    private LoadDataLayout loadingLayout;
    private View mainLayout;
    private NotificationMsgDBHelper mDbHelper;
    /**
     * SQL selection string built in getListByPage and reused for clearing, paging, reloading and
     * the detail screen.
     */
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getActivityLayout());
        // initData must run before any response arrives, since it creates mDbHelper and sets type,
        // and saveItems needs both.
        initData();// 初始化数据
        clearCache = true;
        // With time 0 and no msgid, neither the sendtime nor the msgid parameter is sent, so the
        // server is asked for its newest notices.
        requestMsg(0, null);
        initViews();// 初始化视图
        bindListener();// 绑定监听器
        // 注册消息接收广播
        registerReceiver(mNotificationMsgReceiver, new IntentFilter("wx_family_notification_msg"));
    }

    /**
     * @param time 时间戳
     * @param msgid 消息ID
     */
    private void requestMsg(long time, String msgid)
    {
        requestMsg(time, msgid, 0);
    }

    /**
     *
     * @param time
     * @param msgid
     * @param direction 0：查最新，1：查更多
     */
    private void requestMsg(long time, String msgid, int direction)
    {

        ProgressUtil.showProgressDialog(mContext, "请求中...", false);

        Map<String, String> reqMap = HttpRequestUtil.getCommonParams("getNoticeHistoryList");
        // 排序方式(0:最新，1：更多)
        reqMap.put("reorder", String.valueOf(direction));

        // Zero means no cursor, as on create and refresh.
        if (time != 0) {
            // 时间戳
            reqMap.put("sendtime", String.valueOf(time));
        }
        if (!TextUtils.isEmpty(msgid)) {
            reqMap.put("msgid", msgid);
        }
        // 平台
        reqMap.put("platform", "1");
        // 消息分类，2：作业
        reqMap.put("type", "2");
        // Every request asks for 15 rows, which matches the 15-row page size used by the database
        // queries and setSelection.
        reqMap.put("row", String.valueOf(15));
        reqMap.put("page", "0");
        HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", reqMap, NotificationListResp.class, listHandler);
    }

    private NetHandler listHandler = new NetHandler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // getListByPage clears isAppend once a load-more is shown; if it is still set, the
            // load-more failed, so page steps back and a later refresh replaces the list.
            if (isAppend) {
                isAppend = false;
                page--;
            }
        }

        @Override
        public void onResponse() {
            super.onResponse();

            // Runs whether the request succeeded or failed, so the next pull is always possible
            // again and both spinners stop.
            isReady = true;
            if (mListView != null) {
                mListView.stopRefresh();
                mListView.stopLoadMore();
            }
        }

        @Override
        public void onSuccess(String errMsg, Message msg) {
            // Any other result type is ignored, and the list and database are left as they are.
            if (msg.obj == null || !(msg.obj instanceof NotificationListResp)) {
                return;
            }
            ArrayList<MsgContentItem> items = new ArrayList<MsgContentItem>();
            for (NoticeMessageBean bean : ((NotificationListResp) msg.obj).getHistoryNoticeList()) {
                if (bean != null) {
                    items.add(bean.getContent());
                }
            }
            saveItems(items);
            // The database read happens after the save, so the list shows the merged cache, not
            // just this response; on a load-more, page was already advanced.
            getListByPage();
            // The adapter and listeners are rebuilt from the current mList each time rather than
            // updated in place.
            initViews();
            ProgressUtil.dismissProgressDialog();
        }

        @Override
        public void onFailed(String errCode, String errMsg, Message msg) {
            showToast(errMsg);
        }

    };

    @Override
    public void initViews() {
        CommonTitleUtil.initCommonTitle(this, getString(R.string.ysh_class_home_message_notice), null, false, true);

        mainLayout = findViewById(R.id.newmessage_layout_main);
        loadingLayout = (LoadDataLayout) findViewById(R.id.newmessage_layout_load_data);
        loadingLayout.setMainLayout(mainLayout);
        loadingLayout.setImageAndText(R.drawable.wx_homework_empty_icon, "老师还没布置作业，歇会儿再来吧...");

        mListView = (SwipeRefreshListView) findViewById(R.id.newmessage_listview);
        mAdapter = new WorkListAdapter(this);
        mListView.setPullRefreshEnable(true);
        // Reflects the last getListByPage result, so load-more is turned off once a database page
        // comes back empty.
        mListView.setPullLoadEnable(canLoadMore);
        mAdapter.setList(mList);

        // Shows the loading state until the end of this method switches to either the empty or the
        // loaded layout.
        loadingLayout.showLayoutByLoadDataState(LoadDataLayout.STATE_LOAD_DATA);

        mAdapter.setMsgHandleListener(new MsgHandleListener() {
            @Override
            public void resend(int position) {

            }

            @Override
            public void delete(int position, Object obj) {
                // Positions come from the adapter and may be stale, so out-of-range and null rows
                // are ignored.
                if (position < 0 || position >= mList.size() || mList.get(position) == null) {
                    return;
                }
                final MsgContentItem item = mList.get(position);

                // A row without a primaryKey exists only locally and is removed without a server
                // call. Otherwise the server delete must succeed before the local row goes.
                if (TextUtils.isEmpty(item.primaryKey)) {
                    NotificationMsgDBHelper dbHelper = new NotificationMsgDBHelper(mContext, LoginUtil.getUserId(mContext));
                    dbHelper.deleteOneMsg(item.id);
                    mList.remove(mList.indexOf(item));
                    mAdapter.setList(mList);
                }else {
                    Map<String, String> reqMap = HttpRequestUtil.getCommonParams("deleteNoticeHistory");
                    // 删除消息id列表
                    reqMap.put("msgids", item.primaryKey);
                    HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", reqMap,
                            NotificationListResp.class, new NetHandler(false) {
                                @Override
                                public void onSuccess(String errMsg, Message msg) {
                                    NotificationMsgDBHelper dbHelper = new NotificationMsgDBHelper(mContext, LoginUtil.getUserId(mContext));
                                    dbHelper.deleteOneMsg(item.id);
                                    showToast(errMsg);
                                    // every loaded page stays, less the deleted row
                                    mList = mDbHelper.selectMsgBySelection(type, 1, page * 15);
                                    initViews();
                                }
                                @Override
                                public void onFailed(String errCode, String errMsg, Message msg) {
                                    showToast(errMsg);
                                }
                            });
                }
            }
        });

        mListView.setAdapter(mAdapter);

        // Keeps the user near the newest loaded page after a rebuild. For example, page 3 scrolls
        // to row (3 - 1) * 15 = 30, and page 1 scrolls to the top.
        mListView.setSelection((page - 1) * 15);
        if (ListUtil.isEmpty(mList)) {
            loadingLayout.showLayoutByLoadDataState(LoadDataLayout.STATE_LOAD_DATA_NO_CONTENT);
        } else {
            loadingLayout.showLayoutByLoadDataState(LoadDataLayout.STATE_LOAD_DATA_SUCCESS);
        }
    }

    @Override
    public void bindListener() {
        mListView.setXListViewListener(new SwipeRefreshListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                if (isReady) {
                    isReady = false;
                    // A refresh returns to the first page and sets clearCache, so the reply
                    // replaces the cached rows.
                    page = 1;
                    clearCache = true;
                    requestMsg(0, null);
                }
            }

            @Override
            public void onLoadMore() {
                if (isReady) {
                    // page is advanced before the request. getListByPage rolls it back if that
                    // local page turns out empty, listHandler if the request fails.
                    page++;
                    isReady = false;
                    isAppend = true;
                    // The last loaded row's sendtime and primaryKey mark where the next batch
                    // continues, and direction 1 asks for more instead of the newest.
                    requestMsg(Long.parseLong(mList.get(mList.size() - 1).sendtime.trim()),
                            mList.get(mList.size() - 1).primaryKey, 1);
                }
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include header views, so they are shifted back to mList indexes
                // before the bounds check.
                int index = position - mListView.getHeaderViewsCount();
                if (index >= 0 && index <= mList.size() - 1 && mList.get(index) != null
                        && mList.get(index).notice != null) {
                    // 跳转到作业详情
                    Intent intent = new Intent(mContext, WorkDetailActivity.class);
                    // The detail screen receives the row index, the current page and the selection
                    // string.
                    intent.putExtra("position", index);
                    intent.putExtra("page", page);
                    intent.putExtra("type", type);
                    startActivity(intent);
                }

            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.wx_message_activity;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        mDbHelper = new NotificationMsgDBHelper(mContext, LoginUtil.getUserId(mContext));
        getListByPage();

        // 记录作业消息的读取状态
        NotificationReadStatusDBHelper statusDBHelper = new NotificationReadStatusDBHelper(mContext, LoginUtil.getUserId(mContext));
        // Marks homework messages as read under both the student key and the class key, matching
        // the two msgType values in type.
        statusDBHelper.insert("homeworkMsg" + LoginUtil.getStudentId(mContext), "1");
        statusDBHelper.insert("homeworkMsg" + LoginUtil.getClassinfoId(mContext), "1");
    }

    /**
     * 存入到数据库
     */
    private void saveItems(ArrayList<MsgContentItem> items) {
        // Clearing happens at most once per refresh, because the flag is reset straight after.
        if (clearCache) {
            mDbHelper.clearMsgs(type);
            clearCache = false;
        }
        mDbHelper.insertList(items);
    }

    /**
     * 从数据库中获取分页列表
     */
    private void getListByPage() {
        // Rebuilt on every call from the current login's class and student ids, and matches
        // homework rows stored under either one.
        type = "msgType = 'homeworkMsg" + LoginUtil.getClassinfoId(mContext) + "' or msgType = 'homeworkMsg" + LoginUtil.getStudentId(mContext) + "'";
        ArrayList<MsgContentItem> tempList = mDbHelper.selectMsgBySelection(type, page);
        if (!ListUtil.isEmpty(tempList)) {
            canLoadMore = true;
            // A normal load replaces the list with this page. A load-more appends the page and
            // consumes isAppend, which tells listHandler the load-more succeeded.
            if (!isAppend) {
                mList = tempList;
            }else {
                mList.addAll(tempList);
                isAppend = false;
            }
        }else {
            canLoadMore = false;
            // An empty page on refresh leaves an empty list, which initViews shows as the
            // no-content layout. An empty load-more keeps the rows already shown.
            if (!isAppend) {
                mList = new ArrayList<MsgContentItem>();
            } else {
                isAppend = false;
            }
            // An empty page is not kept. For example, page 3 drops back to 2, while page 1 stays
            // 1.
            page = page == 1 ? page : page - 1;
        }
    }

    /**
     * 接收通知消息
     */
    private BroadcastReceiver mNotificationMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast carrying an id marks only the matching rows as read in memory.
            if (!TextUtils.isEmpty(intent.getStringExtra("id"))) {
                String noticeId = intent.getStringExtra("id");
                for (MsgContentItem item : mList) {
                    if (!TextUtils.isEmpty(noticeId) && noticeId.equals(item.noticeId)) {
                        item.isRead = "1";
                    }
                }
                mAdapter.setList(mList);
            }else{
                // A broadcast without an id reloads every loaded database page.
                mList = mDbHelper.selectMsgBySelection(type, 1, page * 15);
            }

            mAdapter.setList(mList);
        }

    };

    @Override
    protected void onResume() {
        super.onResume();
        // 取消通知
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the posted notification with id -4 each time the screen comes to the foreground.
        manager.cancel(-4);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver stops receiving broadcasts once
        // the activity is destroyed.
        unregisterReceiver(mNotificationMsgReceiver);
    }
}
