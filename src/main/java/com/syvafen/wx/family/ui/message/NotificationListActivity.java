/*
 * Shows a paged list of notices read from a per-user local database, either the system-message
 * list or the school notice centre, chosen by the "title" extra. getBundle reads the cached page
 * and, for the notice centre only, also asks the server for history. listHandler turns the
 * response into items, saveItems writes them to the database, and getListByPage then rereads the
 * cache before initViews rebuilds the adapter. Refresh, load-more and the callbacks share page,
 * isReady and isAppend, and page is advanced before a load and stepped back when nothing arrives.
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
import com.syvafen.wx.family.ui.message.adpter.NotificationListAdapter;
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
 * 功能描述：通知列表界面
 *
 * @ClassName: NotificationListActivity
 */
public class NotificationListActivity extends BaseActivity implements LoadDataLayout.OnLoadFailedRefreshClickListener{
    /*请求命令*/
    public static final String CMD_NOTICE_DELETE = "deleteNoticeHistory";
    public static final String CMD_NOTICE_HISTORY_LIST = "getNoticeHistoryList";
    /*查询排序*/
    // 时间排序倒序
    public static final int DIRECTION_DESC = 0;
    // 时间排序升序
    public static final int DIRECTION_ASC = 1;
    /*查询条数*/
    public static final int ROW_COUNT = 15;

    @Deprecated
    public final static int USER_TYPE_TEACHER = 1;
    @Deprecated
    public final static int USER_TYPE_PARENT = 2;
    private NotificationManager mNotificationManager;
    /**
     * 列表控件
     */
    private SwipeRefreshListView mListView;
    /**
     * 列表适配器
     */
    private NotificationListAdapter mAdapter;
    /**
     * Shared by the adapter, the receiver, the delete handler and item clicks; it is often
     * replaced by a fresh list from the database, so the adapter must be given the new reference
     * after each change.
     */
    private ArrayList<MsgContentItem> mList = new ArrayList<MsgContentItem>();
    /**
     * Set from the intent, then rewritten by getListByPage to "问学助手" or "通知中心"; those two values
     * pick the branch in initAdapter, bindListener and onResume.
     */
    private String title;
    /*页的编号*/
    private int page = 1;
    /*页的数据是否请求完成*/
    private boolean isReady = true;
    private LoadDataLayout loadingLayout;
    /*区别是不是加载更多*/
    private boolean isAppend = false;
    /**
     * Set before a fresh first-page server request so that saveItems deletes the cached rows
     * matching selection before inserting the new ones; it is reset after one use.
     */
    private boolean clearCache = false;
    private View mainLayout;
    /**
     * Set by getListByPage from whether the last page read had rows; only the notice-centre branch
     * of initAdapter uses it.
     */
    private boolean canLoadMore = true;
    /**
     * Either "sysMsg" or "schoolMsg", set by getListByPage; it picks which database query the
     * receiver and the delete handler use.
     */
    private String type;
    private NotificationMsgDBHelper mDbHelper;
    /**
     * SQL where-fragment built in getListByPage and used for notice-centre queries and cache
     * clearing.
     */
    private String selection;
    private BroadcastReceiver mNotificationMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An empty "id" extra means the cache changed: reload it up to the current page. A
            // non-empty id only marks matching loaded items as read ("1") in place.
            if (TextUtils.isEmpty(intent.getStringExtra("id"))) {
                if ("sysMsg".equals(type)) {
                    // Rereads every loaded page at once: on page 3 it asks for 45 rows starting at
                    // row 1, so the scroll position stays valid.
                    mList = mDbHelper.selectMsgByPage(type, 1, page * ROW_COUNT);
                } else {
                    mList = mDbHelper.selectMsgBySelection(selection, 1, page * ROW_COUNT);
                }
            } else {
                String id = intent.getStringExtra("id");
                for (MsgContentItem msgContentItem : mList) {
                    if (!TextUtils.isEmpty(id) && id.equals(msgContentItem.noticeId)) {
                        msgContentItem.isRead = "1";
                    }
                }
            }
            // Both branches end here so the adapter always gets the current list reference.
            mAdapter.setList(mList);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getActivityLayout());
        // Must run before initViews, because initAdapter reads title and mList, and the receiver
        // needs the mDbHelper that getBundle creates.
        getBundle();
        initViews();
        bindListener();
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mNotificationMsgReceiver, new IntentFilter("wx_family_notification_msg"));
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Writes server items into the cache; the list shown is always read back from this cache,
     * never from the response itself.
     */
    private void saveItems(ArrayList<MsgContentItem> messegeList) {
        if (clearCache) {
            mDbHelper.clearMsgs(selection);
            clearCache = false;
        }
        mDbHelper.insertList(messegeList);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Restart from the first page for the new title; getListByPage below replaces mList.
        page = 1;
        title = intent.getStringExtra("title");
        initViews();
        getListByPage();
    }

    /**
     * 控件初始化
     */
    @Override
    public void initViews() {

        // Falls back to the notice-centre heading when no title was passed.
        CommonTitleUtil.initCommonTitle(NotificationListActivity.this,
                TextUtils.isEmpty(title) ? "通知中心" : title, null,
                false, true);
        mainLayout = findViewById(R.id.newmessage_layout_main);
        loadingLayout = (LoadDataLayout) findViewById(R.id.newmessage_layout_load_data);
        loadingLayout.setMainLayout(mainLayout);
        loadingLayout.setImageAndText(R.drawable.wx_notification_empty_icon, "哎呀!啥通知也没有...");
        mListView = (SwipeRefreshListView) findViewById(R.id.newmessage_listview);
        // Shows the loading state first; initAdapter then switches to the empty or success state
        // depending on mList.
        loadingLayout.showLayoutByLoadDataState(LoadDataLayout.STATE_LOAD_DATA);
        initAdapter();
    }


    /**
     * 初始化adapter
     */
    private void initAdapter() {
        mListView.setPullRefreshEnable(true);
        // The notice centre enables load-more from canLoadMore. Other lists compare the row count
        // to full pages: on page 2 with 27 rows, 27 < 30 turns it off.
        if (title.equals("通知中心")) {
            mListView.setPullLoadEnable(canLoadMore);
        } else {
            // 不足一整页时关闭加载更多
            if (mList.size() < ROW_COUNT * page) {
                mListView.setPullLoadEnable(false);
            } else {
                mListView.setPullLoadEnable(true);
            }
        }

        // A new adapter and listener are built each time initViews runs, so they always capture
        // the current mList.
        mAdapter = new NotificationListAdapter(NotificationListActivity.this);
        mAdapter.setList(mList);
        mAdapter.setMsgHandleListener(new MsgHandleListener() {
            @Override
            public void resend(int positon) {

            }

            @Override
            public void delete(int position, Object obj) {
                if (position < 0 || position >= mList.size() || mList.get(position) == null) {
                    return;
                }
                final MsgContentItem item = mList.get(position);
                // An item with no primaryKey is only removed locally. Otherwise the server is
                // asked first, and the local row is deleted only in onSuccess.
                if (TextUtils.isEmpty(item.primaryKey)) {
                    NotificationMsgDBHelper dbHelper = new NotificationMsgDBHelper(mContext, LoginUtil.getUserId(mContext));
                    dbHelper.deleteOneMsg(item.id);
                    mList.remove(mList.indexOf(item));
                    mAdapter.setList(mList);
                } else {
                    Map<String, String> reqMap = HttpRequestUtil.getCommonParams(CMD_NOTICE_DELETE);
                    reqMap.put("msgids", item.primaryKey);
                    HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", reqMap,
                            NotificationListResp.class, new NetHandler(false) {
                                @Override
                                public void onSuccess(String errMsg, Message msg) {

                                    NotificationMsgDBHelper dbHelper = new NotificationMsgDBHelper(mContext, LoginUtil.getUserId(mContext));
                                    dbHelper.deleteOneMsg(item.id);
                                    showToast(errMsg);
                                    // every loaded page stays, less the deleted row
                                    mList = "sysMsg".equals(type) ? mDbHelper.selectMsgByPage(type, 1, page * ROW_COUNT)
                                            : mDbHelper.selectMsgBySelection(selection, 1, page * ROW_COUNT);
                                    // initViews rebuilds the adapter around the reread list and
                                    // shows the empty state if the last row was removed.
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
        // Scrolls to the first row of the last loaded page: page 3 gives position 30.
        mListView.setSelection((page - 1) * ROW_COUNT);
        if (ListUtil.isEmpty(mList)) {
            loadingLayout.showLayoutByLoadDataState(LoadDataLayout.STATE_LOAD_DATA_NO_CONTENT);
        } else {
            loadingLayout.showLayoutByLoadDataState(LoadDataLayout.STATE_LOAD_DATA_SUCCESS);
        }
    }

    /**
     * 设置各个控件监听器
     */
    @Override
    public void bindListener() {
        mListView.setXListViewListener(new SwipeRefreshListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // The notice centre refreshes from the server, and isReady blocks a second request
                // until onResume of listHandler clears it. Other lists just reread page 1 from the
                // cache.
                if (title.equals("通知中心")) {
                    if (isReady) {
                        isReady = false;
                        page = 1;
                        clearCache = true;
                        requestMsg(0, null);
                    }
                } else {
                    page = 1;
                    getListByPage();
                    initViews();
                    mListView.stopRefresh();
                }
            }

            /**
             * 加载更多
             */
            @Override
            public void onLoadMore() {
                if (title.equals("通知中心")) {
                    if (isReady) {
                        // page is advanced before the request; getListByPage steps it back if the
                        // page comes back empty, listHandler if the request fails.
                        page = page + 1;
                        isReady = false;
                        isAppend = true;
                        // The last item's sendtime and primaryKey act as the cursor, with
                        // ascending order, for the next batch.
                        requestMsg(Long.parseLong(mList.get(mList.size() - 1).sendtime.trim()),
                                mList.get(mList.size() - 1).primaryKey, DIRECTION_ASC);
                    }
                } else {
                    if (isReady) {
                        page = page + 1;
                        isReady = false;
                        isAppend = true;
                        // Local load-more reads the next page from the cache at once, so isReady
                        // is reset inside getListByPage for the sysMsg branch.
                        getListByPage();
                        initViews();
                        mListView.stopLoadMore();
                    }
                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List rows are offset by header views; subtracting them gives an index into
                // mList.
                position = position - mListView.getHeaderViewsCount();
                if (position < 0 || position >= mList.size() || mList.get(position) == null) {
                    return;
                }
                Intent intent = new Intent(mContext, NotificationDetailActivity.class);
                if ("sysMsg".equals(type)) {
                    intent.putExtra("flag", false);
                }
                intent.putExtra("position", position);
                intent.putExtra("page", page);
                intent.putExtra("type", type);
                startActivity(intent);
            }
        });
        loadingLayout.setOnLoadFailedRefreshClickListener(this);
    }

    @Override
    public int getActivityLayout() {
        return R.layout.wx_message_activity;
    }

    /**
     * 功能描述：获取上个界面传过来的值
     *
     * @Title: getBundle
     */
    private void getBundle() {
        // The database helper is scoped to the logged-in user id.
        mDbHelper = new NotificationMsgDBHelper(mContext, LoginUtil.getUserId(mContext));
        title = getIntent().getStringExtra("title");
        getListByPage();
        // Only the notice centre also fetches from the server; the system-message list shows the
        // cache alone.
        if (title.equals("通知中心")) {
            clearCache = true;
            requestMsg(0, null);
        }
    }

    /**
     * 获取分页列表
     */
    private void getListByPage() {
        NotificationReadStatusDBHelper readStatusDBHelper = new NotificationReadStatusDBHelper(mContext, LoginUtil.getUserId(mContext));
        // An empty page steps page back unless it is 1, so page 4 with no rows returns to 3.
        // isAppend is cleared in either case.
        if (title.equals("sysMsg") || title.equals("问学助手")) {
            isReady = true;
            title = "问学助手";
            type = "sysMsg";
            ArrayList<MsgContentItem> beanList = mDbHelper.selectMsgByPage(type, page);
            if (ListUtil.isEmpty(beanList)) {
                page = page == 1 ? page : page - 1;
            } else {
                if (isAppend) {
                    mList.addAll(beanList);
                } else {
                    mList = beanList;
                }
            }
            isAppend = false;
        } else if (title.equals("schoolMsg") || title.equals("通知中心")) {
            title = "通知中心";
            type = "schoolMsg";
            // Matches school, class, class-personal and pregist types for the current school,
            // class, student and user ids. It also matches any other type starting with schoolMsg
            // that is not in the list from getNotInSql. The ids are joined into the SQL by plain
            // string concatenation.
            selection = " msgType = 'schoolMsg" + LoginUtil.getSchoolId(mContext)
                    + "' or msgType = 'schoolMsg" + LoginUtil.getStudentId(mContext)
                    + "' or msgType = 'classMsg" + LoginUtil.getClassinfoId(mContext)
                    + "' or msgType = 'classMsg" + LoginUtil.getStudentId(mContext)
                    + "' or msgType = 'classPersonalMsg" + LoginUtil.getClassinfoId(mContext)
                    + "' or msgType = 'classPersonalMsg" + LoginUtil.getStudentId(mContext)
                    + "' or msgType = 'pregistMsg" + LoginUtil.getUserId(mContext)
                    + "'" + " or ( msgType like 'schoolMsg%' and msgType not in (" + LoginUtil.getNotInSql(mContext) + "))";
            ArrayList<MsgContentItem> messegeList = mDbHelper.selectMsgBySelection(selection, page);
            if (!ListUtil.isEmpty(messegeList)) {
                canLoadMore = true;
                if (isAppend) {
                    isAppend = false;
                    mList.addAll(messegeList);
                } else {
                    mList = messegeList;
                }
                // Marks the student's school and class types read only when this page had rows;
                // the writes below run either way.
                readStatusDBHelper.insert("schoolMsg" + LoginUtil.getStudentId(mContext), "1");
                readStatusDBHelper.insert("classMsg" + LoginUtil.getStudentId(mContext), "1");
            } else {
                canLoadMore = false;
                if (!isAppend) {
                    mList = new ArrayList<MsgContentItem>();
                } else {
                    isAppend = false;
                }
                // Same step-back rule as the sysMsg branch.
                page = page == 1 ? page : page - 1;
            }
            readStatusDBHelper.insert("schoolMsg", "1");
            readStatusDBHelper.insert("schoolMsg" + LoginUtil.getStudentId(mContext), "1");
            readStatusDBHelper.insert("schoolMsg" + LoginUtil.getSchoolId(mContext), "1");
            readStatusDBHelper.insert("classMsg" + LoginUtil.getClassinfoId(mContext), "1");
            readStatusDBHelper.updateOtherSchoool();
        }
        // Runs for both branches; if title matched neither branch, type keeps its earlier value.
        readStatusDBHelper.insert(type, "1");
    }

    /**
     * 功能描述：按时间倒序请求通知历史列表
     */
    private void requestMsg(long sendTime, String msgid) {
        // A plain refresh asks for newest first.
        requestMsg(sendTime, msgid, DIRECTION_DESC);
    }

    /**
     * 请求通知历史列表
     *
     * @param sendTime
     * @param msgId
     * @param reorder
     */
    private void requestMsg(long sendTime, String msgId, int reorder) {
        ProgressUtil.showProgressDialog(mContext, "请求中...", true);
        Map<String, String> reqMap = HttpRequestUtil.getCommonParams(CMD_NOTICE_HISTORY_LIST);
        reqMap.put("reorder", String.valueOf(reorder));
        // A zero sendTime and an empty msgId send no cursor, so the server returns the first
        // batch.
        if (sendTime != 0) {
            reqMap.put("sendtime", String.valueOf(sendTime));
        }
        if (!TextUtils.isEmpty(msgId)) {
            reqMap.put("msgid", msgId);
        }
        // platform is "1" when a user id is stored, else "3".
        if (!TextUtils.isEmpty(LoginUtil.getUserId(mContext))) {
            reqMap.put("platform", "1");

        } else {
            reqMap.put("platform", "3");
        }
        reqMap.put("type", "1");
        reqMap.put("row", String.valueOf(ROW_COUNT));
        // Paging is by the sendtime/msgid cursor, so the page number sent is always "0".
        reqMap.put("page", "0");
        HttpRequestUtil.sendHttpPostCommonRequest(mContext,
                "service/action", reqMap, NotificationListResp.class, listHandler);
    }

    /**
     * 功能描述：请求回调处理
     */
    private NetHandler listHandler = new NetHandler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // getListByPage clears isAppend once a load-more is shown; if it is still set, the
            // load-more failed, so page steps back and a later refresh replaces the list.
            if (isAppend) {
                isAppend = false;
                page = page - 1;
            }
        }

        @Override
        public void onResponse() {
            super.onResponse();
            // Lets the next refresh or load-more through once any response arrives.
            isReady = true;
            if (mListView != null) {
                mListView.stopRefresh();
                mListView.stopLoadMore();
            }
        }

        @Override
        public void onSuccess(String errMsg, Message msg) {
            // Null beans in the history list are skipped.
            if (msg.obj != null && msg.obj instanceof NotificationListResp) {
                ArrayList<NoticeMessageBean> list = ((NotificationListResp) msg.obj).getHistoryNoticeList();
                ArrayList<MsgContentItem> messegeList = new ArrayList<MsgContentItem>();
                MsgContentItem messageItem;
                for (NoticeMessageBean bean : list) {
                    if (bean == null) {
                        continue;
                    }
                    messageItem = bean.getContent();
                    messegeList.add(messageItem);
                }
                // Order matters: items must be stored before getListByPage reads them back, and
                // initViews must follow so the adapter gets the new mList.
                saveItems(messegeList);
                getListByPage();
                initViews();
            } else {
                return;
            }
            ProgressUtil.dismissProgressDialog();
        }

        @Override
        public void onFailed(String errCode, String errMsg, Message msg) {
            showToast(errMsg);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Cancels the status-bar notification with id -1 for the assistant list and -2 for the
        // notice centre.
        if (title.equals("问学助手")) {
            mNotificationManager.cancel(-1);
        } else if (title.equals("通知中心")) {
            mNotificationManager.cancel(-2);
        }
        // mAdapter exists once initViews has run; this pushes in any changes made while paused.
        if (mAdapter != null) {
            mAdapter.setList(mList);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with registerReceiver in onCreate.
        unregisterReceiver(mNotificationMsgReceiver);
    }

    @Override
    public void onLoadFailedRefreshClickListener() {

    }
}
