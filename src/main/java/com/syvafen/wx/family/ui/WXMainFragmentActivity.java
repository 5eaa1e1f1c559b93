/*
 * Hosts the app's main screen: three tab fragments for messages, contacts and the personal center,
 * switched by bottom navigation views. On creation it reads the launch intent, fetches contacts,
 * binds or reconnects the remote notification service, routes notification taps, schedules the
 * gesture lock and checks for a client update. Network replies arrive on NetHandler subclasses
 * that write to the DB helpers and to shared state on WXApplication. Switching the active child
 * always ends in the studentSelect request; its success refreshes the badge, the person tab and
 * the class contacts, and the class contacts in turn trigger the personal contacts.
 */
package com.syvafen.wx.family.ui;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syvafen.wx.family.R;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.global.GlobalVariable;
import com.syvafen.wx.family.logic.initialize.InitManager;
import com.syvafen.wx.family.logic.model.ChildrenItem;
import com.syvafen.wx.family.logic.model.ContactItem;
import com.syvafen.wx.family.logic.model.UserItem;
import com.syvafen.wx.family.logic.model.VersionItem;
import com.syvafen.wx.family.logic.model.response.ChooseChildrenResp;
import com.syvafen.wx.family.logic.model.response.CommonResp;
import com.syvafen.wx.family.logic.model.response.ContactResp;
import com.syvafen.wx.family.logic.model.response.LoginResp;
import com.syvafen.wx.family.logic.model.response.VersionResp;
import com.syvafen.wx.family.logic.request.DownClientApkRequest;
import com.syvafen.wx.family.mina.service.IRemoteService;
import com.syvafen.wx.family.service.database.ChatMessageDBHelper;
import com.syvafen.wx.family.service.database.ChildrenDBHelper;
import com.syvafen.wx.family.service.database.ContactsDBHelper;
import com.syvafen.wx.family.service.database.NotificationReadStatusDBHelper;
import com.syvafen.wx.family.ui.contact.ContactsFragmet;
import com.syvafen.wx.family.ui.gesture.GesturePasswordActivity;
import com.syvafen.wx.family.ui.gesture.GestureUnlockActivity;
import com.syvafen.wx.family.ui.message.ChatMessageActivity;
import com.syvafen.wx.family.ui.message.MessageFragment;
import com.syvafen.wx.family.ui.message.NotificationListActivity;
import com.syvafen.wx.family.ui.message.WorkActivity;
import com.syvafen.wx.family.ui.pc.ChooseChildrenActivity;
import com.syvafen.wx.family.ui.pc.PersonCenterFragment;
import com.syvafen.wx.family.util.FileHelper;
import com.syvafen.wx.family.util.HttpRequestUtil;
import com.syvafen.wx.family.util.ListUtil;
import com.syvafen.wx.family.util.LogX;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.SecurityUtil;
import com.syvafen.wx.family.util.SharedPreferencesUtil;
import com.syvafen.wx.family.util.StringUtil;
import com.syvafen.wx.family.util.Util;
import com.syvafen.wx.family.widget.CommonDialog;
import com.syvafen.wx.family.widget.CommonDialog.OnButtonClickListener;
import com.syvafen.wx.family.widget.NetHandler;

import java.util.Map;

/**
 * Besides handling tab clicks, the activity owns the update, kick-out and switch-child dialogs,
 * and it uses several NetHandler fields to carry each request's result back to the UI.
 */
public class WXMainFragmentActivity extends BaseActivity implements OnClickListener {

    /**
     * downClientHandler treats a message with this what as a download progress step and reads the
     * percent from arg1.
     */
    public static final int UPDATE_PROGRESSBAR = 1001;
    /**
     * Maps each navigation view id to its fragment. replaceFragment also uses the same id, as
     * String.valueOf(id), for the fragment tag. setContentViews clears and rebuilds the map.
     */
    private SparseArray<Fragment> navigateMap = new SparseArray<Fragment>();
    private FragmentManager mFragmentManager;
    private ProgressDialog progressDialog;// 下载客户端的进度条
    private NotificationReadStatusDBHelper mStatusDBHelper;
    private ImageView mUnreadImage;
    private ChatMessageDBHelper chatMessageDBHelper;
    /**
     * Set by the return value of bindService and by onServiceConnected, so onDestroy calls
     * unbindService only when a bind actually took place.
     */
    private boolean isBinded = false;

    private Context mContext;
    private NotificationManager mNotificationManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The boolean extra is copied straight into the "logout" preference, and it defaults to
        // false when the intent lacks it.
        boolean fromEntry = getIntent().getBooleanExtra("fromEntry", false);
        SharedPreferencesUtil.saveSharedPreferences(this, "logout", fromEntry);
        FileHelper.makeDir();
        chatMessageDBHelper = new ChatMessageDBHelper(mContext, LoginUtil.getUserId(mContext));
        mStatusDBHelper = new NotificationReadStatusDBHelper(mContext, LoginUtil.getUserId(mContext));
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        chatMessageDBHelper = new ChatMessageDBHelper(mContext, LoginUtil.getUserId(mContext));
        mStatusDBHelper = new NotificationReadStatusDBHelper(mContext, LoginUtil.getUserId(mContext));
        InitManager.getInstance().initClient(this);
        // getBundle must run before setContentViews, because it sets index, and setContentViews
        // reads index to pick the first tab.
        getBundle(getIntent());
        setContentViews();
        initViews();
        // With a logged-in user id, the service is (re)connected after a delay. Without one, the
        // service is only bound, and the connection callback disconnects it at once because the
        // user id is empty.
        if (!TextUtils.isEmpty(LoginUtil.getUserId(mContext))) {
            startMinaService();
            showContact(WXApplication.isWXUser());
        } else {
            Intent intent = new Intent();
            intent.setAction("com.syvafen.wx.family.mina.notification.service");
            intent.setPackage("com.syvafen.wx.family");
            isBinded = bindService(intent, connection, BIND_AUTO_CREATE);
        }
        // Only the launch intent is handled here; intents that arrive while the activity already
        // exists go through onNewIntent.
        jumpNoti(getIntent());
        showGesture();
        sendUpdateRequest();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears every notification this app has posted whenever the main screen comes to the
        // front.
        if (mNotificationManager != null) {
            mNotificationManager.cancelAll();
        }
        // mUnreadImage is assigned in initViews, so this null check only guards against a resume
        // before the view exists.
        if (mUnreadImage != null) {
            updateUnReadStatus();
        }
    }

    /**
     * Adds the notification unread count for the current class and school to the chat unread count
     * for the current student and group. For example, 2 + 0 shows the badge, and 0 + 0 hides it.
     * The counts that belong to other children go to WXApplication.otherCount, and then the
     * message fragment header is refreshed. The method depends on the DB helpers created in
     * onCreate and on initViews having run.
     */
    public void updateUnReadStatus() {
        String classId = LoginUtil.getClassinfoId(mContext);
        String shoolId = LoginUtil.getSchoolId(mContext);
        int count = mStatusDBHelper.getUnReadCount(classId, shoolId)
                + chatMessageDBHelper.getUnReadCount(LoginUtil.getStudentId(mContext),
                LoginUtil.getGroupId(mContext));
        if (count <= 0) {
            mUnreadImage.setVisibility(View.GONE);
        } else {
            mUnreadImage.setVisibility(View.VISIBLE);
        }
        WXApplication.getInstance().otherCount = mStatusDBHelper.getOtherUnReadCount(classId, shoolId)
                + chatMessageDBHelper.getOtherUnReadCount(LoginUtil.getStudentId(mContext));
        setPersonUnread();
    }

    /**
     * Every call creates new fragment instances and registers them in a cleared map. An index of 2
     * opens the person tab; any other value opens the message tab.
     */
    public void setContentViews() {
        mFragmentManager = getSupportFragmentManager();
        setContentView(R.layout.wx_main_fragment_activity);
        navigateMap.clear();
        mapNaviToFragment(R.id.main_navi_message, new MessageFragment());
        mapNaviToFragment(R.id.main_navi_contacts, new ContactsFragmet());
        // Hides the contacts tab for users who are not WX users. Its fragment stays in navigateMap
        // anyway, so only the button disappears.
        showContact(WXApplication.isWXUser());
        mapNaviToFragment(R.id.main_navi_person, new PersonCenterFragment());
        replaceFragment(index == 2 ? R.id.main_navi_person : R.id.main_navi_message);
    }

    /**
     * The layout must contain the id, otherwise findViewById returns null and setOnClickListener
     * throws. Selection is cleared here so that replaceFragment can mark exactly one tab.
     * Registering the same id twice replaces the earlier fragment in the map.
     */
    private void mapNaviToFragment(int id, Fragment fragment) {
        View view = findViewById(id);
        view.setOnClickListener(this);
        view.setSelected(false);
        navigateMap.put(id, fragment);
    }

    /**
     * First hides every fragment the manager holds. It then adds the mapped fragment under its tag
     * the first time, and on later calls shows the instance it finds by that tag.
     * commitAllowingStateLoss lets this run from network callbacks even after the state has been
     * saved, but such a change can be lost if the activity is restored.
     */
    private void replaceFragment(int id) {
        String tag = String.valueOf(id);
        FragmentTransaction trans = mFragmentManager.beginTransaction();
        hideFragments(trans);

        if (mFragmentManager.findFragmentByTag(tag) == null) {
            trans.add(R.id.content_frame, navigateMap.get(id), tag);
        } else {
            trans.show(mFragmentManager.findFragmentByTag(tag));
        }
        trans.commitAllowingStateLoss();

        // Marks only the chosen tab as selected. clickSwitchContent reads this flag to ignore taps
        // on the tab that is already showing.
        int size = navigateMap.size();
        for (int i = 0; i < size; i++) {
            int curId = navigateMap.keyAt(i);
            if (curId == id) {
                findViewById(id).setSelected(true);
            } else {
                findViewById(curId).setSelected(false);
            }
        }
    }

    /**
     * getFragments can return null before anything has been added, and it can hold null entries,
     * so both cases are skipped.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (mFragmentManager.getFragments() != null) {
            int size = mFragmentManager.getFragments().size();
            for (int i = 0; i < size; i++) {
                if (mFragmentManager.getFragments().get(i) != null) {
                    transaction.hide(mFragmentManager.getFragments().get(i));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (clickSwitchContent(v)) {
        }
    }

    /**
     * Returns true for any registered navigation id, even when the tab is already selected and no
     * transaction runs. It returns false for any other view.
     */
    private boolean clickSwitchContent(View view) {
        int id = view.getId();
        if (navigateMap.indexOfKey(id) >= 0) {
            if (!view.isSelected()) {
                replaceFragment(id);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // 返回键只把应用退到后台
            ImageLoader.getInstance().clearMemoryCache();
            moveTaskToBack(true);
            GlobalVariable.GESTURE_SHOW = true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Handles the class-contact reply. The contacts table is wiped first, in both the success and
     * the failure path, so a failed fetch leaves it empty. On a ContactResp, the chat status is
     * written to the children table, teachers are inserted with role "1" and parents with role "2"
     * under the current class id, and then WXApplication.contactMap is reloaded. The handler is
     * also the main-thread Handler used for this activity's delayed runnables.
     */
    private Handler contactHandler = new NetHandler(false) {
        @Override
        public void onSuccess(String errMsg, Message msg) {
            ContactsDBHelper helper = new ContactsDBHelper(mContext, LoginUtil.getUserId(mContext));
            helper.deleteContacts();
            if (msg.obj != null && msg.obj instanceof ContactResp) {
                ContactResp resp = (ContactResp) msg.obj;
                ChildrenDBHelper dbHelper = new ChildrenDBHelper(mContext, LoginUtil.getUserId(mContext));
                dbHelper.updateCurrentChatStatus(resp.chatStatus);
                if (helper != null) {
                    String classinfoId = LoginUtil.getClassinfoId(mContext);
                    if (!ListUtil.isEmpty(resp.teacherContacts)) {
                        helper.insertList(resp.teacherContacts, "1", classinfoId);
                    }

                    if (!ListUtil.isEmpty(resp.parentContacts)) {
                        helper.insertList(resp.parentContacts, "2", classinfoId);
                    }
                    WXApplication.getInstance().contactMap = helper.queryAllContactMap();
                }
            }
        }

        @Override
        public void onResponse() {
            sendPersonRequest();
            ImageLoader.getInstance().clearMemoryCache();
            Intent intent = new Intent("wx_family_notification_msg");
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onFailed(String errCode, String errMsg, Message msg) {
            ContactsDBHelper helper = new ContactsDBHelper(mContext, LoginUtil.getUserId(mContext));
            helper.deleteContacts();
        }
    };

    /**
     * Runs one second later on the main thread and does nothing if the activity is finishing by
     * then. If no remote service interface exists yet, it resets the SP_KICKOUT flag and binds.
     * Otherwise it disconnects and connects again with setNeedConnect(true), forcing a fresh
     * connection for the current user.
     */
    public void startMinaService() {
        contactHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (WXApplication.getInstance().getIRemoteService() == null) {
                    SharedPreferencesUtil.saveSharedPreferences(mContext, "SP_KICKOUT", false);
                    Intent intent = new Intent();
                    intent.setAction("com.syvafen.wx.family.mina.notification.service");
                    intent.setPackage("com.syvafen.wx.family");
                    isBinded = bindService(intent, connection, BIND_AUTO_CREATE);
                } else {
                    WXApplication.getInstance().disconnect();
                    WXApplication.getInstance().setNeedConnect(true);
                    WXApplication.getInstance().connect();
                }
            }
        }, 1000);

    }

    /**
     * Publishes the binder's IRemoteService on WXApplication, where the rest of the app reaches
     * it. When no user is logged in, the connection is dropped straight away.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            isBinded = true;
            WXApplication.getInstance().setIRemoteService(IRemoteService.Stub.asInterface(service));
            if (TextUtils.isEmpty(LoginUtil.getUserId(mContext))) {
                WXApplication.getInstance().disconnect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the interface makes the next startMinaService bind again instead of
            // reconnecting. isBinded is left true, so onDestroy still unbinds.
            WXApplication.getInstance().setIRemoteService(null);
        }
    };

    @Override
    public void initViews() {
        mUnreadImage = (ImageView) findViewById(R.id.main_navi_message_unread);
    }

    @Override
    public void bindListener() {
    }

    @Override
    public int getActivityLayout() {
        return 0;
    }

    /**
     * Requires initViews to have run first, because mUnreadImage is dereferenced without a check.
     */
    public void setUnreadImageVisibility(int visibility) {
        mUnreadImage.setVisibility(visibility);
    }

    public void updatePersonInfo() {
        // Uses the instance stored in navigateMap, which is the fragment replaceFragment added on
        // its first call.
        PersonCenterFragment fragment = (PersonCenterFragment) navigateMap.get(R.id.main_navi_person);
        if (fragment != null) {
            fragment.updateInfo();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        jumpNoti(intent);
    }

    /**
     * Runs only when the intent has "noti" set to true. The string "flag" picks the target.
     * Homework, group chat, private chat and unknown flags open their screen only if the id
     * matches the currently selected student or group; otherwise they offer a switch. System
     * messages and "pregistMsg" always open the notification list. For example, flag "homeworkMsg"
     * with studentId "A" while "B" is selected calls showSwitchDialog("A") and starts nothing.
     */
    private void jumpNoti(Intent intent) {
        boolean notification = intent.getBooleanExtra("noti", false);
        if (notification) {
            String flag = intent.getStringExtra("flag");
            String studentId = intent.getStringExtra("studentId");
            Intent i = null;
            if ("homeworkMsg".equals(flag)) {
                if (!TextUtils.isEmpty(studentId) && studentId.equals(LoginUtil.getStudentId(mContext))) {
                    i = new Intent(WXMainFragmentActivity.this, WorkActivity.class);
                } else {
                    showSwitchDialog(studentId);
                }
            } else if ("imGroup".equals(flag)) {
                String groupId = intent.getStringExtra("group");
                if (!TextUtils.isEmpty(groupId) && groupId.equals(LoginUtil.getGroupId(mContext))) {
                    i = new Intent(WXMainFragmentActivity.this, ChatMessageActivity.class);
                    i.putExtra("group", "group");
                } else {
                    // A group id that does not match still passes the "studentId" extra to the
                    // switch dialog, so the dialog only appears if that student is in the children
                    // table.
                    showSwitchDialog(studentId);
                }
            } else if ("imPerson".equals(flag)) {
                // Private chat compares the "toChildren" extra, not "studentId". The chat screen
                // still receives the original "studentId" and "userId" extras.
                studentId = intent.getStringExtra("toChildren");
                if (!TextUtils.isEmpty(studentId) && studentId.equals(LoginUtil.getStudentId(mContext))) {
                    i = new Intent(WXMainFragmentActivity.this, ChatMessageActivity.class);
                    i.putExtra("userId", intent.getStringExtra("userId"));
                    i.putExtra("studentId", intent.getStringExtra("studentId"));
                } else {
                    showSwitchDialog(studentId);
                }
            } else if ("sysMsg".equals(flag)) {
                i = new Intent(WXMainFragmentActivity.this, NotificationListActivity.class);
                i.putExtra("title", Util.checkNull(intent.getStringExtra("title")));
            } else if ("pregistMsg".equals(flag)) {
                i = new Intent(WXMainFragmentActivity.this, NotificationListActivity.class);
                i.putExtra("title", Util.checkNull(intent.getStringExtra("title")));
            } else {
                if (!TextUtils.isEmpty(studentId) && studentId.equals(LoginUtil.getStudentId(mContext))) {
                    i = new Intent(WXMainFragmentActivity.this, NotificationListActivity.class);
                    i.putExtra("title", Util.checkNull(intent.getStringExtra("title")));
                } else {
                    showSwitchDialog(studentId);
                }
            }
            if (i != null) {
                startActivity(i);
            }
        } else {
            // Without a notification, a "kickout" extra shows the kick-out dialog with the
            // "content" text.
            boolean kickout = intent.getBooleanExtra("kickout", false);
            if (kickout) {
                showKickoutDialog(intent.getStringExtra("content"));
            }
        }
    }

    /**
     * Selects the first tab (2 means person, anything else means message). It is set only for WX
     * users, so for everyone else it stays 0.
     */
    private int index;

    /**
     * Users who are not WX users get no contact fetch and no gesture prompt. For WX users, the
     * boolean "flag" defaults to true. Since Bundle returns the default when the stored value is
     * not a boolean, a notification intent that carries a string "flag" also takes the true
     * branch. The true branch fetches class contacts and turns on GESTURE_SHOW when the stored
     * switch is "0". The false branch suppresses the gesture and fetches only the personal
     * contacts.
     */
    private void getBundle(Intent intent) {
        if (!WXApplication.isWXUser()) {
            GlobalVariable.GESTURE_SHOW = false;
        } else {
            boolean flag = intent.getBooleanExtra("flag", true);
            index = intent.getIntExtra("index", 0);
            if (flag) {
                Map<String, String> params = HttpRequestUtil.getCommonParams("classContact");
                HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", params,
                        ContactResp.class, contactHandler);
                if ("0".equals(SharedPreferencesUtil.getSharedPreferences(mContext, "sp_gesture_pwd_switch_key"
                        + LoginUtil.getUserId(mContext), ""))) {
                    GlobalVariable.GESTURE_SHOW = true;
                }
            } else {
                GlobalVariable.GESTURE_SHOW = false;
                sendPersonRequest();
            }
        }
    }

    /**
     * The update dialog is built once and then reused. A later update reply keeps the first
     * reply's title, description and button actions and only re-shows the dialog.
     */
    private CommonDialog mDialog;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isBinded) {
            unbindService(connection);
            isBinded = false;
        }
    }

    /**
     * Sends the local versionCode as a decimal string, together with appType "2" and platform "1";
     * the reply goes to updateHandler.
     */
    private void sendUpdateRequest() {
        LogX.getInstance().i("hello", "sendUpdateRequest");
        Map<String, String> param = HttpRequestUtil.getCommonParams("clientUpdate");
        param.put("version", new StringBuilder().append(GlobalVariable.versionCode).toString());
        param.put("appType", "2");
        param.put("platform", "1");
        HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", param, VersionResp.class,
                updateHandler);
    }

    /**
     * Hands a VersionResp to dealVersionUpdate; a failure is only logged.
     */
    private Handler updateHandler = new NetHandler(false) {
        @Override
        public void onSuccess(String errMsg, Message msg) {
            LogX.getInstance().i("hello", "onSuccess");
            if (msg.obj != null && msg.obj instanceof VersionResp) {
                VersionResp resp = (VersionResp) msg.obj;
                dealVersionUpdate(resp);
            }
        }

        @Override
        public void onFailed(String errCode, String errMsg, Message msg) {
            LogX.getInstance().i("hello", "onFailed");
        }
    };

    /**
     * Requests "myContact"; handlerPerson merges the result into the contacts table.
     */
    public void sendPersonRequest() {
        Map<String, String> param = HttpRequestUtil.getCommonParams("myContact");
        HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", param,
                ContactResp.class, handlerPerson);
    }

    /**
     * Appends rows without deleting first, so it adds to the class contacts that contactHandler
     * has just written. Each item's role field is set to the same value passed as the table role,
     * and then contactMap is reloaded. Failures are ignored.
     */
    private Handler handlerPerson = new NetHandler(false) {
        @Override
        public void onSuccess(String errMsg, Message msg) {
            if (msg.obj != null && msg.obj instanceof ContactResp) {
                ContactResp resp = (ContactResp) msg.obj;
                ContactsDBHelper helper = new ContactsDBHelper(mContext, LoginUtil.getUserId(mContext));
                if (!ListUtil.isEmpty(resp.teacherContacts)) {
                    for (ContactItem item : resp.teacherContacts) {
                        item.role = "1";
                        helper.insertItem(item, "1");
                    }
                }

                if (!ListUtil.isEmpty(resp.parentContacts)) {
                    for (ContactItem item : resp.parentContacts) {
                        item.role = "2";
                        helper.insertItem(item, "2");
                    }
                }
                WXApplication.getInstance().contactMap = helper.queryAllContactMap();
            }
        }

        @Override
        public void onFailed(String errCode, String errMsg, Message msg) {
        }
    };

    /**
     * Expects the reply's version code to be a decimal integer string. The dialog appears only
     * when an apk URL is present and the remote code is positive and greater than the local one.
     * For example, local 12 and remote "13" with a URL shows the dialog; remote "12" does nothing.
     */
    public void dealVersionUpdate(VersionResp resp) {
        LogX.getInstance().i("hello", "dealVersionUpdate");
        if (resp != null) {
            VersionItem item = resp.getVersionItem();

            if (item != null) {
                int versionCode = Integer.valueOf(item.getVersionCode());
                String apkUrl = item.getApkUrl();

                if (!StringUtil.isEmpty(apkUrl) && versionCode > 0 && versionCode > GlobalVariable.versionCode) {
                    LogX.getInstance().i("hello", "alert dialog");
                    updateDialog(mContext, downClientHandler, item);
                }
            }
        }
    }

    // 下载客户端
    protected void downClient(final String downloadUrl, final String versionName) {
        // The progress dialog is attached to GlobalVariable.currentActivity, starts at "0%", and
        // uses the shared key listener with outside touches disabled. It must exist before the
        // thread starts, because downClientHandler updates and dismisses it. The download runs on
        // its own thread and reports through downClientHandler. If connetionProcess throws, the
        // failure toast is shown.
        progressDialog = new ProgressDialog(GlobalVariable.currentActivity);
        progressDialog.setTitle(R.string.update_client_title);
        progressDialog.setMessage(getString(R.string.update_downloading_percent, "0%"));
        progressDialog.setOnKeyListener(GlobalVariable.onKeyListener);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        new Thread() {
            @Override
            public void run() {
                DownClientApkRequest downClientApkRequest = new DownClientApkRequest(mContext,
                        downClientHandler, downloadUrl, versionName);
                try {
                    downClientApkRequest.connetionProcess();
                } catch (Exception e) {
                    showToast(getResources().getString(R.string.update_client_fail));
                }
            }
        }.start();
    }

    /**
     * The title is the new-version text, followed by " v" and the version name when a name is
     * present. Type "1" makes the update forced: outside touches and the back key are disabled,
     * and cancelling finishes the activity and exits the process. For any other type, touching
     * outside dismisses the dialog. The parameters shadow the fields of the same name, and
     * dealVersionUpdate passes those same objects in.
     */
    private void updateDialog(final Context mContext, final Handler downClientHandler, final VersionItem item) {
        String title = "";
        String versionName = item.getVersionName();
        if (!StringUtil.isEmpty(versionName)) {
            title = getString(R.string.ysh_new_version) + " v" + item.getVersionName();
        } else {
            title = getString(R.string.ysh_new_version);
        }
        if (mDialog == null) {
            mDialog = new CommonDialog(mContext, title, Util.checkNull(item.getDescription()), new OnButtonClickListener() {

                @Override
                public void onConfirmClick() {
                    downClient(item.getApkUrl(), item.getVersionName());
                }

                @Override
                public void onCancelClick() {
                    // 强制更新时取消即退出应用
                    if ("1".equals(item.getType())) {
                        finish();
                        System.exit(-1);
                    }
                }
            });

            if ("1".equals(item.getType())) {
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.cancelBackKey();
            } else {
                mDialog.setCanceledOnTouchOutside(true);
            }
            mDialog.setTextGravity(-1, Gravity.LEFT
                    | Gravity.CENTER_VERTICAL);
        }
        if (!mDialog.isShowing()) {
            mDialog.showDialog();
        }
    }

    /**
     * Created on the main thread as a field, so progress and results are handled on the UI thread.
     * For example, arg1 45 shows "45%". A WHAT_RESPONSE message carries in obj an Intent that is
     * started directly. Every other what, including -1 and any unlisted code, closes the progress
     * dialog and shows an error toast.
     */
    private Handler downClientHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            LogX.getInstance().i("hello", "what is " + msg.what);
            switch (msg.what) {
                case UPDATE_PROGRESSBAR:
                    progressDialog.setMessage(getString(R.string.update_downloading_percent, new StringBuilder().append(msg.arg1)
                            .append("%").toString()));
                    break;
                case NetHandler.WHAT_RESPONSE: // 返回正确的数据，成功
                    closeProgressDialog();
                    Intent it = (Intent) msg.obj;
                    startActivity(it);
                    break;

                case NetHandler.WHAT_TIMEOUT: // 网络超时
                    closeProgressDialog();
                    showToast(getString(R.string.network_timeout));
                    break;

                case NetHandler.WHAT_NETWORK_ERROR: // 网络错误
                    closeProgressDialog();
                    showToast(getString(R.string.network_error));
                    break;

                case -1:
                case NetHandler.WHAT_OTHER_ERROR: // 系统异常
                    closeProgressDialog();
                    showToast(getString(R.string.system_error));
                    break;

                default:
                    closeProgressDialog();
                    showToast(getString(R.string.update_client_fail));
                    break;
            }
        }
    };

    /**
     * Refreshes the unread marker and header of the message fragment stored in navigateMap; it
     * does nothing if that entry is missing.
     */
    private void setPersonUnread() {
        MessageFragment fragment = (MessageFragment) navigateMap.get(R.id.main_navi_message);
        if (fragment != null) {
            fragment.setUnreadVisible();
            fragment.initHeaderData();
        }
    }

    protected void closeProgressDialog() {
        // Safe to call before any download has started, because the dialog exists only after
        // downClient.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs half a second after creation and skips if the activity is finishing. The first time for
     * a logged-in user (the preference is absent, so it defaults to true), it clears the
     * first-time flag and opens the pattern setup with isFirst. Later runs open the unlock screen
     * only when the stored switch is "0" and GESTURE_SHOW is set.
     */
    private void showGesture() {
        contactHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                boolean isFirst = SharedPreferencesUtil.getSharedPreferences(mContext,
                        "sp_gesture_pwd_first_key" + LoginUtil.getUserId(mContext), true);
                if (isFirst && !TextUtils.isEmpty(LoginUtil.getUserId(mContext))) {
                    SharedPreferencesUtil.saveSharedPreferences(mContext, "sp_gesture_pwd_first_key"
                            + LoginUtil.getUserId(mContext), false);
                    Intent intent = new Intent(mContext, GesturePasswordActivity.class);
                    intent.putExtra("isFirst", true);
                    startActivity(intent);
                } else {
                    if ("0".equals(SharedPreferencesUtil.getSharedPreferences(mContext, "sp_gesture_pwd_switch_key"
                            + LoginUtil.getUserId(mContext), ""))) {
                        if (GlobalVariable.GESTURE_SHOW) {
                            Intent intent = new Intent(mContext, GestureUnlockActivity.class);
                            intent.putExtra(GestureUnlockActivity.INTENT_GESTURE_PWD_KEY, GestureUnlockActivity.GESTURE_PWD_TYPE_UNLOCK);
                            startActivity(intent);
                        }
                    }
                }
            }
        }, 500);
    }

    /**
     * Holds the kick-out dialog so that a new one can cancel one that is still showing. phone and
     * password keep the values read at confirm time so that loginHandler can store them in the
     * UserItem.
     */
    private CommonDialog mCommonDialog;
    private String phone;
    private String password;

    /**
     * The back key is disabled, so the user must pick a button. Confirm logs in again with the
     * stored phone and the MD5 of the stored password, but only if both are non-empty; otherwise
     * it behaves like cancel. Cancel clears the saved password, fires a logout request whose reply
     * is ignored, and logs out locally.
     */
    private void showKickoutDialog(String content) {
        if (mCommonDialog != null && mCommonDialog.isShowing()) {
            mCommonDialog.cancel();
        }
        mCommonDialog = new CommonDialog(mContext, "提示", Util.checkNull(content), "退出", "重新登录",
                new OnButtonClickListener() {
                    @Override
                    public void onConfirmClick() {
                        phone = SharedPreferencesUtil.getSharedPreferences(mContext, "telphone", "");
                        password = SharedPreferencesUtil.getSharedPreferences(mContext, "password", "");
                        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password)) {
                            Map<String, String> reqMap = HttpRequestUtil.getCommonParams("");
                            reqMap.put("phone", phone);
                            reqMap.put("password", SecurityUtil.MD5(password));
                            reqMap.put("clientType", "1");
                            reqMap.put("serviceType", "1");
                            reqMap.put("currentVersion", Util.getApkVersionName(mContext));
                            reqMap.put("deviceId", GlobalVariable.IMEI);

                            // Both sides of this comparison are the same literal, so the request
                            // always goes to the absolute login address with the extra true
                            // argument, and the relative "parent/login" branch never runs.
                            if ("api.example".equals("api.example")) {
                                HttpRequestUtil.sendHttpPostCommonRequest(mContext, "https://api.example/pc_secureproxy/parent/login",
                                        reqMap, LoginResp.class, loginHandler, true);
                            } else {
                                HttpRequestUtil.sendHttpPostCommonRequest(mContext, "parent/login", reqMap,
                                        LoginResp.class, loginHandler);
                            }
                        } else {
                            SharedPreferencesUtil.saveSharedPreferences(mContext, "password", "");
                            HttpRequestUtil.sendHttpGetCommonRequest(mContext, "parent/logout", CommonResp.class, new Handler());
                            LoginUtil.logout(mContext);
                        }
                    }

                    @Override
                    public void onCancelClick() {
                        SharedPreferencesUtil.saveSharedPreferences(mContext, "password", "");
                        HttpRequestUtil.sendHttpGetCommonRequest(mContext, "parent/logout", CommonResp.class, new Handler());
                        LoginUtil.logout(mContext);
                    }
                });
        mCommonDialog.setTextGravity(-1, Gravity.LEFT);
        mCommonDialog.cancelBackKey();
        mCommonDialog.showDialog();
    }

    /**
     * On success, builds a UserItem from the stored phone and password plus the reply fields and
     * saves it. The cookie list is persisted as JSON only when a JSESSIONID cookie is present.
     * Every failure, timeout or network error logs the user out.
     */
    private NetHandler loginHandler = new NetHandler(false) {
        @Override
        public void onSuccess(String errMsg, Message msg) {
            if (msg.obj != null && msg.obj instanceof LoginResp) {
                LoginResp resp = (LoginResp) msg.obj;

                UserItem item = new UserItem();
                item.phone = phone;
                item.password = password;
                item.parentSex = resp.parentSex;
                item.userId = resp.userId;
                item.children = resp.children;
                item.parentsName = resp.parentsName;
                item.parentPath = resp.parentPath;
                item.isWXUser = resp.isWXUser;
                LoginUtil.saveLoginInfo(mContext, item);

                if (!ListUtil.isEmpty(WXApplication.getInstance().cookieList)) {
                    Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                    String cookieStr = gson.toJson(WXApplication.getInstance().cookieList);
                    if (!TextUtils.isEmpty(WXApplication.getInstance().cookieContiner.get("JSESSIONID"))) {
                        SharedPreferencesUtil.saveSharedPreferences(mContext, "sp_key_login_cookie", cookieStr);
                    }
                }
                // No children: a WX user gets a toast, the children table and in-memory list are
                // cleared, and the user is downgraded to isWXUser "0". In every case the push
                // connection is re-established.
                if (ListUtil.isEmpty(item.children)) {
                    if (WXApplication.isWXUser()) {
                        showToast("孩子信息缺失，请联系客服400-000-0000");
                        ChildrenDBHelper dbHelper = new ChildrenDBHelper(mContext, LoginUtil.getUserId(mContext));
                        dbHelper.deleteChildrens();
                        WXApplication.getInstance().childrenList = null;
                        WXApplication.getInstance().loginUserItem.isWXUser = "0";
                    }
                    WXApplication.getInstance().reconnect();
                } else {
                    ChildrenDBHelper dbHelper = new ChildrenDBHelper(mContext, LoginUtil.getUserId(mContext));
                    dbHelper.deleteChildrens();
                    dbHelper.insertList(item.children);
                    WXApplication.getInstance().childrenList = item.children;
                    // If the saved "children" id matches a returned child, that child is selected
                    // again through studentSelect; otherwise the chooser opens. For example, saved
                    // "S2" with children S1 and S2 selects S2, while saved "S9" opens the chooser.
                    // With duplicate ids, the last match wins.
                    String childrenId = SharedPreferencesUtil.getSharedPreferences(mContext, "children", "");
                    if (!TextUtils.isEmpty(childrenId)) {
                        boolean login = false;
                        for (ChildrenItem children : item.children) {
                            if (children != null && childrenId.equals(children.studentId)) {
                                login = true;
                                childrenItem = children;
                            }
                        }
                        if (login) {
                            if (childrenItem != null) {
                                Map<String, String> param = HttpRequestUtil.getCommonParams("");
                                param.put("studentId", childrenItem.studentId);
                                HttpRequestUtil.sendHttpPostCommonRequest(mContext, "parent/studentSelect", param,
                                        ChooseChildrenResp.class, handler);
                            } else {
                                startToChooseChildren();
                            }
                        } else {
                            startToChooseChildren();
                        }
                    } else {
                        startToChooseChildren();
                    }
                }
            }
        }

        @Override
        public void onFailed(String errCode, String errMsg, Message msg) {
            LoginUtil.logout(mContext);
        }

        @Override
        public void netTimeout() {
            super.netTimeout();
            LoginUtil.logout(mContext);
        }

        @Override
        public void networkErr() {
            super.networkErr();
            LoginUtil.logout(mContext);
        }

        @Override
        public void otherErr() {
            super.otherErr();
            LoginUtil.logout(mContext);
        }
    };

    /**
     * The child waiting for selection. loginHandler and showSwitchDialog set it, and handler
     * applies the studentSelect reply to whatever it holds when that reply arrives.
     */
    private ChildrenItem childrenItem;

    /**
     * Calls WXApplication.finishActivity, then opens the child chooser with
     * FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void startToChooseChildren() {
        WXApplication.getInstance().finishActivity();
        Intent intent = new Intent(mContext, ChooseChildrenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Looks the student up in the local children table. If no row matches, for example with an
     * unknown or empty id, no dialog is shown. Confirm requests studentSelect for that child;
     * cancel does nothing.
     */
    private void showSwitchDialog(String studentId) {
        ChildrenDBHelper dbHelper = new ChildrenDBHelper(mContext, LoginUtil.getUserId(mContext));
        childrenItem = dbHelper.querryChildrenByStudentId(studentId);
        if (childrenItem != null) {
            CommonDialog dialog = new CommonDialog(mContext, "提示", Util.checkNull(childrenItem.studentName) + "的消息，是否切换查看",
                    new OnButtonClickListener() {
                        @Override
                        public void onConfirmClick() {
                            Map<String, String> param = HttpRequestUtil.getCommonParams("");
                            param.put("studentId", childrenItem.studentId);
                            HttpRequestUtil.sendHttpPostCommonRequest(mContext, "parent/studentSelect",
                                    param, ChooseChildrenResp.class, handler);
                        }

                        @Override
                        public void onCancelClick() {

                        }
                    });
            dialog.setTextGravity(Gravity.CENTER, -1);
            dialog.showDialog();
        }
    }

    /**
     * On success, copies the class name, class id and group id into childrenItem. It then makes
     * that child the selected one in memory, in the "children" preference and in the DB, refreshes
     * the badge, reconnects and updates the person tab. Whether or not a child was pending, it
     * switches to the message tab and fetches class contacts again. Any failure sends the user to
     * the chooser.
     */
    private Handler handler = new NetHandler(false) {
        @Override
        public void onResponse() {
            super.onResponse();
        }

        @Override
        public void onSuccess(String errMsg, Message msg) {
            if (msg.obj != null && msg.obj instanceof ChooseChildrenResp) {
                if (childrenItem != null) {
                    ChooseChildrenResp resp = (ChooseChildrenResp) msg.obj;
                    childrenItem.classinfoName = resp.classinfoName;
                    childrenItem.classinfoId = resp.classinfoId;
                    childrenItem.groupId = resp.groupId;
                    WXApplication.getInstance().selectedItem = childrenItem;
                    WXApplication.getInstance().selectStudentId = childrenItem.studentId;
                    SharedPreferencesUtil.saveSharedPreferences(mContext, "children", childrenItem.studentId);
                    ChildrenDBHelper dbHelper = new ChildrenDBHelper(mContext, LoginUtil.getUserId(mContext));
                    dbHelper.updateClassInfoName(resp.classinfoName, resp.classinfoId, resp.groupId);
                    if (mUnreadImage != null) {
                        updateUnReadStatus();
                    }
                    WXApplication.getInstance().reconnect();
                    updatePersonInfo();
                }
            }
            replaceFragment(R.id.main_navi_message);
            sendContactRequest();
        }

        @Override
        public void onFailed(String errCode, String errMsg, Message msg) {
            startToChooseChildren();
        }

        @Override
        public void netTimeout() {
            super.netTimeout();
            startToChooseChildren();
        }

        @Override
        public void networkErr() {
            super.networkErr();
            startToChooseChildren();
        }

        @Override
        public void otherErr() {
            super.otherErr();
            startToChooseChildren();
        }
    };

    /**
     * Sends the same class-contact request as getBundle. Its onResponse then fetches the personal
     * contacts as well.
     */
    private void sendContactRequest() {
        Map<String, String> params = HttpRequestUtil.getCommonParams("classContact");
        HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", params, ContactResp.class, contactHandler);
    }

    /**
     * Shows the contacts tab button only for WX users. It is called from both setContentViews and
     * onCreate, so the content view must already be set.
     */
    public void showContact(boolean isWXUser) {
        if (isWXUser) {
            findViewById(R.id.main_navi_contacts).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.main_navi_contacts).setVisibility(View.GONE);
        }
    }
}
