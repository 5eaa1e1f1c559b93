/*
 * Lets a parent choose the current child from a horizontal list of the children stored at login,
 * with arrows to page through it. The first selection comes from the studentId extra, else the
 * groupId extra, else the logged-in student. When either extra is present, a dialog offers to
 * switch at once. Confirming posts "parent/studentSelect" to handler, which stores the new class
 * info and then asks for class contacts through contactHandler. That handler rebuilds the local
 * contact table and opens the main screen. The boolean extra flag decides whether leaving without
 * choosing goes to LoginActivity or just closes.
 */
package com.syvafen.wx.family.ui.pc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.syvafen.wx.family.R;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.global.GlobalVariable;
import com.syvafen.wx.family.logic.initialize.InitManager;
import com.syvafen.wx.family.logic.model.ChildrenItem;
import com.syvafen.wx.family.logic.model.response.ChooseChildrenResp;
import com.syvafen.wx.family.logic.model.response.ContactResp;
import com.syvafen.wx.family.service.database.ChildrenDBHelper;
import com.syvafen.wx.family.service.database.ContactsDBHelper;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.ui.WXMainFragmentActivity;
import com.syvafen.wx.family.ui.pc.adapter.ChooseChilrenAdapter;
import com.syvafen.wx.family.util.CommonTitleUtil;
import com.syvafen.wx.family.util.HttpRequestUtil;
import com.syvafen.wx.family.util.ListUtil;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.ProgressUtil;
import com.syvafen.wx.family.util.SharedPreferencesUtil;
import com.syvafen.wx.family.util.Util;
import com.syvafen.wx.family.widget.CommonDialog;
import com.syvafen.wx.family.widget.HorizontalListView;
import com.syvafen.wx.family.widget.NetHandler;

import java.util.ArrayList;
import java.util.Map;

/**
 * 选择子女页面
 */
public class ChooseChildrenActivity extends BaseActivity {

    private TextView mSubmitText;
    private HorizontalListView mListView;
    private View mArrowLeft;
    private View mArrowRight;
    private View mTitleLeft;
    /**
     * Backing data for the adapter. Its size also decides whether the paging arrows are used at
     * all.
     */
    private ArrayList<ChildrenItem> mList = new ArrayList<ChildrenItem>();
    private ChooseChilrenAdapter mAdapter;
    /**
     * Width of one list item as computed in initViews, used as the scroll step for the arrow
     * buttons.
     */
    private int itemWidth;
    /**
     * 声明是从何页面进行跳转到此页面
     */
    private boolean flag;
    /**
     * Item sent in the last studentSelect request. handler reads it on success to attach the
     * returned class info.
     */
    private ChildrenItem childrenItem;

    /**
     * Both come from the intent and only affect which child starts selected and whether the switch
     * dialog is shown.
     */
    private String studentId;
    private String groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getActivityLayout());

        // Must run before initViews, which reads studentId and groupId for the selection and the
        // dialog.
        getBundle();

        initViews();
        bindListener();
    }

    private void getBundle(){
        flag = getIntent().getBooleanExtra("flag", false);
        studentId = getIntent().getStringExtra("studentId");
        groupId = getIntent().getStringExtra("groupId");

    }

    @Override
    public void initViews() {
        CommonTitleUtil.initCommonTitle(this, "选择孩子", null, false, true);
        mSubmitText = (TextView) findViewById(R.id.choose_children_submit);
        mListView = (HorizontalListView) findViewById(R.id.choose_children_horizontal_listview);
        mArrowLeft = findViewById(R.id.choose_children_left_arrow);
        mArrowRight = findViewById(R.id.choose_children_right_arrow);
        mTitleLeft = findViewById(R.id.common_left_back);
        mAdapter = new ChooseChilrenAdapter(mContext);
        ArrayList<ChildrenItem> list = LoginUtil.getChildrenList(mContext);

        // A zero width means the display has not been measured yet, so getDisplay is asked to fill
        // it before itemWidth uses it.
        if (GlobalVariable.screenWidth == 0) {
            InitManager.getInstance().getDisplay((Activity) mContext);
        }
        // Two items share the width left after a 30 dp margin on each side. For example, at 1080
        // px with 30 dp equal to 90 px, (1080 - 180) / 2 = 450 px.
        itemWidth = (GlobalVariable.screenWidth - Util.dpToPixel(mContext, 30) * 2) / 2;
        String curName = null, name = null;
        if (!ListUtil.isEmpty(list)) {
            mList.addAll(list);
            mAdapter.setList(mList);
            ChildrenItem cItem;
            int size = list.size();
            // Without a stored student id the loop is skipped, nothing is preselected and curName
            // stays null.
            if(!TextUtils.isEmpty(LoginUtil.getStudentId(mContext))) {
                // Each pass records the current child's name and calls setSelection for every
                // match in list order. The studentId extra takes precedence over groupId, which
                // takes precedence over the logged-in student.
                for (int i = 0;i < size; i++ ) {
                    cItem = list.get(i);
                    if (null != cItem) {
                        if (LoginUtil.getStudentId(mContext).equals(cItem.studentId)) {
                            curName = cItem.studentName;
                        }
                        if (!TextUtils.isEmpty(studentId)) {
                            if (studentId.equals(cItem.studentId)) {
                                name = cItem.studentName;
                                mAdapter.setSelection(i);
                            }
                        } else if (!TextUtils.isEmpty(groupId)) {
                            if (groupId.equals(cItem.groupId)) {
                                name = cItem.studentName;
                                mAdapter.setSelection(i);
                            }
                        } else {
                            if (LoginUtil.getStudentId(mContext).equals(cItem.studentId)) {
                                mAdapter.setSelection(i);
                            }
                        }
                    }
                }
            }
        } else {
            // finish() does not stop this method, so the adapter, arrows and dialog below are
            // still set up on the empty list.
            finish();
        }
        mListView.setAdapter(mAdapter);
        // Two items fit on screen, so with two or fewer there is nothing to page. Longer lists
        // start at the first item, so only the right arrow shows.
        if (mList.size() <= 2) {
            mArrowLeft.setVisibility(View.INVISIBLE);
            mArrowRight.setVisibility(View.INVISIBLE);
        } else {
            mArrowRight.setVisibility(View.VISIBLE);
            mArrowLeft.setVisibility(View.INVISIBLE);
        }

        mListView.setOnScrollStateChangedListener(new HorizontalListView.OnScrollStateChangedListener() {
            @Override
            public void onScrollStateChanged(HorizontalListView.OnScrollStateChangedListener.ScrollState scrollState) {
                if (mList.size() <= 2) {
                    return;
                }
                // Arrows are updated only when scrolling stops. At the end only left shows, at the
                // start only right shows, and in between both show.
                if (scrollState == HorizontalListView.OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE) {
                    if (mListView.getLastVisiblePosition() == mList.size() - 1) {
                        mArrowLeft.setVisibility(View.VISIBLE);
                        mArrowRight.setVisibility(View.INVISIBLE);
                    } else if (mListView.getFirstVisiblePosition() == 0) {
                        mArrowLeft.setVisibility(View.INVISIBLE);
                        mArrowRight.setVisibility(View.VISIBLE);
                    } else {
                        mArrowLeft.setVisibility(View.VISIBLE);
                        mArrowRight.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // The dialog names the current child and the preselected one. Confirm runs chooseConfirm,
        // and cancel keeps the screen open with that selection.
        if (!TextUtils.isEmpty(studentId) || !TextUtils.isEmpty(groupId)) {

            CommonDialog dialog = new CommonDialog(mContext, "提示",
                    "您当前孩子为" + Util.checkNull(curName) + "，是否切换查看" +
                            Util.checkNull(name) + "的消息", new CommonDialog.OnButtonClickListener() {
                @Override
                public void onConfirmClick() {
                    chooseConfirm();
                }

                @Override
                public void onCancelClick() {

                }
            });
            dialog.setTextGravity(Gravity.CENTER, -1);
            dialog.showDialog();
        }

    }

    @Override
    public void bindListener() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap only marks the item. Nothing is sent until the submit text or the dialog
                // confirms.
                mAdapter.setSelection(position);
            }
        });
        mTitleLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backTo();
            }
        });

        mSubmitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseConfirm();
            }
        });

        mArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mList.size() > 2) {
                    // Steps back one item from the first visible one. For example, first visible 3
                    // gives position 2 and scrollTo(itemWidth * 2), and at position 0 nothing
                    // happens.
                    int positon = mListView.getFirstVisiblePosition();
                    if (--positon >= 0) {
                        mListView.setSelection(positon);
                        mListView.scrollTo(itemWidth * positon);
                    }
                }
            }
        });
        mArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mList.size() > 2) {
                    // Scrolls to the offset of the last visible item, so it becomes the first one
                    // shown. For example, with items 0 and 1 visible, it calls scrollTo(itemWidth
                    // * 1).
                    int positon = mListView.getLastVisiblePosition();
                    if (positon <= mList.size()) {
                        mListView.scrollTo(itemWidth * positon);
                    }
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This local shadows the field, which is why the field is read as this.flag below.
        boolean flag = false;
        // Back works like the title back button: it opens LoginActivity unless flag is true,
        // closes this screen and consumes the key.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if(!this.flag) {
                Intent intent = new Intent(mContext, LoginActivity.class);
                startActivity(intent);
            }
            finish();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.wx_choose_children_activity;
    }


    /**
     * Handles the classContact response that follows a successful student switch.
     */
    private Handler contactHandler = new NetHandler(false) {

        @Override
        public void onResponse() {
            super.onResponse();
            // Dismisses the progress dialog that chooseConfirm opened, and clears cached images
            // held in memory.
            ProgressUtil.dismissProgressDialog();
            ImageLoader.getInstance().clearMemoryCache();
        }

        @Override
        public void onSuccess(String errMsg, Message msg) {

            ContactsDBHelper helper = new ContactsDBHelper(mContext,LoginUtil.getUserId(mContext));

            // Stored contacts are deleted before the response type is checked. If msg.obj is not a
            // ContactResp, the table stays empty and this screen stays open.
            helper.deleteContacts();

            if(null != msg.obj && msg.obj instanceof ContactResp) {
                ContactResp resp = (ContactResp) msg.obj;

                ChildrenDBHelper dbHelper = new ChildrenDBHelper(mContext,LoginUtil.getUserId(mContext));
                dbHelper.updateCurrentChatStatus(resp.chatStatus);
                String classinfoId =LoginUtil.getClassinfoId(mContext);
                if(!ListUtil.isEmpty(resp.teacherContacts)) {
                    // Teacher contacts are stored with type "1" and parent contacts with "2", both
                    // tagged with the classinfoId from LoginUtil.
                    helper.insertList(resp.teacherContacts, "1", classinfoId);
                }
                if(!ListUtil.isEmpty(resp.parentContacts)) {
                    helper.insertList(resp.parentContacts, "2", classinfoId);
                }
                // The in-memory contact map is rebuilt from the table only after both inserts, so
                // it matches what was just stored.
                WXApplication.getInstance().contactMap = helper.queryAllContactMap();
                Intent intent = new Intent(mContext, WXMainFragmentActivity.class);
                // CLEAR_TOP lets an existing main screen come to the front with index 0 instead of
                // stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("flag",false);
                intent.putExtra("index",0);
                startActivity(intent);
                finish();
            }

        }

        @Override
        public void onFailed(String errCode, String errMsg, Message msg) {
            ContactsDBHelper helper = new ContactsDBHelper(mContext,LoginUtil.getUserId(mContext));

            helper.deleteContacts();
            // Failure still clears the contacts and opens the main screen. Index 2 is passed only
            // when flag is true, otherwise no index extra is set.
            Intent intent = new Intent(mContext, WXMainFragmentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("flag",false);
            if(ChooseChildrenActivity.this.flag){
                intent.putExtra("index",2);
            }
            startActivity(intent);
            finish();
        }
    };

    /**
     * Handles the studentSelect response. Its result decides the new current child before contacts
     * are fetched.
     */
    private Handler handler = new NetHandler(true) {
        @Override
        public void onResponse() {
            super.onResponse();
            // Re-enables the submit text that chooseConfirm disabled, for both success and
            // failure.
            mSubmitText.setEnabled(true);
        }

        @Override
        public void onSuccess(String errMsg, Message msg) {
            if (null != msg.obj && msg.obj instanceof ChooseChildrenResp) {
                if (null != childrenItem) {
                    ChooseChildrenResp resp = (ChooseChildrenResp) msg.obj;
                    // The selected item gets the class info returned by the server. It then
                    // becomes the application's selected child, its id is saved under the
                    // "children" preference, and the children table is updated.
                    childrenItem.classinfoName = resp.classinfoName;
                    childrenItem.classinfoId = resp.classinfoId;
                    childrenItem.groupId = resp.groupId;
                    WXApplication.getInstance().selectedItem = childrenItem;
                    WXApplication.getInstance().selectStudentId = childrenItem.studentId;

                    SharedPreferencesUtil.saveSharedPreferences(mContext, "children",
                                childrenItem.studentId);

                    ChildrenDBHelper dbHelper = new ChildrenDBHelper(mContext,LoginUtil.getUserId(mContext));
                    dbHelper.updateClassInfoName(resp.classinfoName,resp.classinfoId,resp.groupId);
                }

            }
            // Contacts are requested after every successful response, even when msg.obj is not a
            // ChooseChildrenResp or no item was recorded.
            sendContactRequest();
        }

        @Override
        public void onFailed(String errCode, String errMsg, Message msg) {
            showToast(errMsg);
        }
    };

    private void sendContactRequest(){
        // Builds only the common parameters for "classContact" and adds nothing else.
        Map<String, String> params = HttpRequestUtil.getCommonParams("classContact");
        HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", params,
                                  ContactResp.class, contactHandler);
    }


    private void backTo() {
        // When flag is false this screen was not opened from inside the app, so leaving returns to
        // LoginActivity.
        if(!flag) {
            Intent intent = new Intent(mContext, LoginActivity.class);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Reads the marked item, shows a toast if none is marked, and otherwise disables submit until
     * handler.onResponse. Online, choosing the current child just closes the screen. Offline, the
     * request is sent without that comparison.
     */
    private void chooseConfirm() {
        childrenItem = mAdapter.getSelection();
        if (null != childrenItem) {
            if (WXApplication.getInstance().isConnected()) {
                if (!LoginUtil.getStudentId(mContext).equals(childrenItem.studentId)) {
                    ProgressUtil.showProgressDialog(mContext,"请求中...");
                    mSubmitText.setEnabled(false);
                    Map<String, String> param = HttpRequestUtil
                            .getCommonParams("");
                    param.put("studentId", childrenItem.studentId);
                    mSubmitText.setEnabled(false);
                    HttpRequestUtil.sendHttpPostCommonRequest(mContext, "parent/studentSelect", param,
                            ChooseChildrenResp.class, handler);
                } else {
                    finish();
                }
            } else {
                ProgressUtil.showProgressDialog(mContext,"请求中...");
                mSubmitText.setEnabled(false);
                Map<String, String> param = HttpRequestUtil
                        .getCommonParams("");
                param.put("studentId", childrenItem.studentId);
                mSubmitText.setEnabled(false);
                HttpRequestUtil.sendHttpPostCommonRequest(mContext, "parent/studentSelect", param,
                        ChooseChildrenResp.class, handler);
            }
        } else {
            showToast("请选择孩子");
        }
    }
}
