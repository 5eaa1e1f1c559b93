/*
 * Shows one contact's details and lets the user report, text, call, chat with, or add or remove
 * that contact as a friend. getBundle loads the ContactItem from the local contacts database, or
 * builds a bare one. initViews fills the screen from it and sends a "personalMessage" request, and
 * that response redraws the views and writes the merged record back to the database. mItem is the
 * state that every handler and click reads and changes, so onCreate must run getBundle before
 * initViews. The add and delete requests each have their own handler that re-enables the button
 * and dismisses the progress dialog opened in onClick.
 */
package com.syvafen.wx.family.ui.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.model.ChildrenItem;
import com.syvafen.wx.family.logic.model.ContactItem;
import com.syvafen.wx.family.logic.model.response.ContactAddResp;
import com.syvafen.wx.family.logic.model.response.PersonInformationResp;
import com.syvafen.wx.family.service.database.ContactsDBHelper;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.ui.message.ChatMessageActivity;
import com.syvafen.wx.family.util.CommonTitleUtil;
import com.syvafen.wx.family.util.HttpRequestUtil;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.ProgressUtil;
import com.syvafen.wx.family.util.Util;
import com.syvafen.wx.family.widget.CommonDialog;
import com.syvafen.wx.family.widget.NetHandler;

import java.util.Map;

/**
 * 联系人详情
 *
 */
public class ContactInfoActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mHeaderImage;
    private TextView mNameText;
    private TextView mPhoneText;
    private TextView mClassText;
    private TextView mSexText;
    private View mSmsView;
    private View mCallView;
    private View mChatView;
    private View mAddView;
    private View mSexView;
    private TextView mAddText;
    private ImageView mFriendImage;
    private View mPhoneLayout;
    private View mReportView;
    private ContactsDBHelper mDbHelper;
    private ContactItem mItem;

    /**
     * Handles the createContact reply.
     */
    private Handler addHandler = new NetHandler(true){

        @Override
        public void onResponse() {
            super.onResponse();
            // Undoes the setEnabled(false) done in onClick, so the button can be pressed again.
            mAddView.setEnabled(true);
            ProgressUtil.dismissProgressDialog();
        }

        @Override
        public void onSuccess(String errMsg, Message msg) {
            if(msg.obj != null && msg.obj instanceof ContactAddResp){
                showToast("添加成功");
                ContactAddResp resp = (ContactAddResp) msg.obj;
                // Keeps the contactId returned by the server, because the delete request later
                // sends it.
                mItem.contactId = resp.contactId;
                mItem.isFriend = "1";
                mAddText.setText("删除好友");
                mFriendImage.setImageResource(R.drawable.wx_contact_delete_friend_icon);
                // Persists the friend state, so the next getBundle reads this contact as a friend.
                mDbHelper.update(mItem);
            }

        }

        @Override
        public void onFailed(String errCode, String errMsg, Message msg) {
            showToast(errMsg);
        }

    };

    private Handler delHandler = new NetHandler(true){

        @Override
        public void onResponse() {
            super.onResponse();
            mAddView.setEnabled(true);
            ProgressUtil.dismissProgressDialog();
        }

        @Override
        public void onSuccess(String errMsg, Message msg) {
            showToast("删除成功");
            mItem.isFriend = "0";
            // The old contactId no longer applies; a later add stores the new one the server
            // returns.
            mItem.contactId = "";
            mAddText.setText("加为好友");
            mFriendImage.setImageResource(R.drawable.wx_contact_make_friend_icon);
            mDbHelper.update(mItem);
        }

        @Override
        public void onFailed(String errCode, String errMsg, Message msg) {
            showToast(errMsg);
        }

    };

    /**
     * Handles the profile refresh; onFailed does nothing, so the screen keeps the values loaded
     * from the database.
     */
    private Handler handler = new NetHandler(false){

        @Override
        public void onSuccess(String errMsg, Message msg) {
            if(msg.obj != null && msg.obj instanceof PersonInformationResp){
                PersonInformationResp resp = (PersonInformationResp) msg.obj;

                ContactItem item = resp.personalMessageBean;
                if(item != null
                        && !TextUtils.isEmpty(item.phone)){
                    // The first appellation becomes the single appellation that non-teachers show
                    // after their name.
                    item.appellation = (item.appellations != null && item.appellations.length != 0) ? Util
                            .checkNull(item.appellations[0])
                            : "";
                    // role and id come from the local item, not from the server, so the role
                    // checks below use the value chosen in getBundle.
                    item.role = mItem.role;
                    item.id = mItem.id;
                    String classInfo = "";
                    StringBuffer stringBuffer = new StringBuffer();
                    if (item.classinfoIds != null && item.classinfoIds.length != 0) {
                        for (String classinfoId : item.classinfoIds) {
                            stringBuffer.append(Util.checkNull(classinfoId) + ",");
                        }
                        // Every id is followed by a comma, e.g. ["A","B"] gives "A,B,".
                        classInfo = stringBuffer.toString();
                    }
                    // With a leading comma added, ",A,B," is searched for ",B,", which matches
                    // whole ids only, so "B" does not match "AB".
                    if(("," + classInfo).contains("," + LoginUtil.getClassinfoId(mContext) + ",")){
                        item.flag = mItem.flag;
                    }else{
                        // Outside the logged-in user's class, a flag of "2" is kept and any other
                        // flag becomes "4".
                        if("2".equals(mItem.flag)){
                            item.flag = "2";
                        }else{
                            item.flag = "4";
                        }
                    }
                    // The friend state is carried over from the local item, so the server reply
                    // never changes it.
                    item.isFriend = mItem.isFriend;
                    // Stores the merged record, so later opens start from the refreshed data.
                    mDbHelper.updateInfo(item);

                    StringBuffer buffer = new StringBuffer();
                    buffer.append(Util.checkNull(item.name));
                    mPhoneText.setText(Util.dealPhoneNumber(item.phone));
                    TextView titleView = (TextView) findViewById(R.id.common_title_center_text);

                    //老师班级身份处理
                    StringBuffer classBuffer = new StringBuffer();
                    if (item.classinfoNames != null && item.classinfoNames.length != 0) {
                        int i = 0;
                        String appel = "";
                        for (String classinfoName : item.classinfoNames) {
                            // Appellations pair with class names by index; when there are fewer,
                            // appel keeps the last one, e.g. classes [C1,C2] with appellations [X]
                            // give "C1  X" and "C2  X".
                            if(item.appellations != null && i < item.appellations.length){
                                appel = item.appellations[i];
                            }
                            //如果是老师
                            if("1".equals(item.role)){
                                classBuffer.append(
                                        Util.checkNull(classinfoName) + "  " + Util.checkNull(appel)).append(
                                        "\n");
                            }else{
                                classBuffer.append(
                                        Util.checkNull(classinfoName)).append(
                                        "\n");
                            }
                            i++;
                        }
                        if (classBuffer.length() >= 2) {
                            // Drops the newline after the last class name.
                            classBuffer.delete(classBuffer.length() - 1, classBuffer.length());
                        }
                    }
                    mClassText.setText(classBuffer.toString());

                    // A teacher shows sex and the phone row, and the name stays bare; any other
                    // role gets the appellation in full-width brackets.
                    if("1".equals(item.role)){
                        mSexView.setVisibility(View.VISIBLE);
                        if("1".equals(item.sex)){
                            mSexText.setText("男");
                        }else if("2".equals(item.sex)){
                            mSexText.setText("女");
                        }else{
                            mSexText.setText("未知");
                        }
                        mPhoneLayout.setVisibility(View.VISIBLE);
                        mNameText.setText(buffer.toString());
                        titleView.setText(buffer.toString());
                    }else{
                        if(!TextUtils.isEmpty(item.appellation)){
                            buffer.append("（" + item.appellation + "）");
                        }
                        mNameText.setText(buffer.toString());
                        titleView.setText(buffer.toString());
                    }

                    // Role "2" uses parentPath; every other role uses portraitPath.
                    if("2".equals(item.role)){
                        imageLoader.displayImage(item.parentPath, mHeaderImage, WXApplication.getInstance().optionsCircle);
                    }else{
                        imageLoader.displayImage(item.portraitPath, mHeaderImage, WXApplication.getInstance().optionsCircle);
                    }
                }

            }
        }

        @Override
        public void onFailed(String errCode, String errMsg, Message msg) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getActivityLayout());
        getBundle();
        initViews();
        bindListener();
    }

    @Override
    public void initViews() {

        // Builds the title the same way the refresh does, from the database copy until the server
        // replies.
        StringBuffer buffer = new StringBuffer();
        buffer.append(Util.checkNull(mItem.name));
        if(!"1".equals(mItem.role)){
            if(!TextUtils.isEmpty(mItem.appellation)){
                buffer.append("（" + mItem.appellation + "）");
            }
        }

        // On one's own page the title has no report action.
        if(LoginUtil.getUserId(mContext).equals(mItem.userId)){
            CommonTitleUtil.initCommonTitle(this, buffer.toString(), "", false,true);
        }else{
            CommonTitleUtil.initCommonTitle(this, buffer.toString(), "举报", false, false);
        }

        mReportView = findViewById(R.id.common_title_right);

        mHeaderImage = (ImageView) findViewById(R.id.contact_info_header);
        mNameText = (TextView) findViewById(R.id.contact_info_name);
        mPhoneText = (TextView) findViewById(R.id.contact_info_phone);
        mClassText = (TextView) findViewById(R.id.contact_info_class);
        mSexText = (TextView) findViewById(R.id.contact_info_sex);
        mSmsView = findViewById(R.id.contact_info_sms_view);
        mCallView = findViewById(R.id.contact_info_call_view);
        mChatView = findViewById(R.id.contact_info_chat_view);
        mAddView = findViewById(R.id.contact_info_add_view);
        mAddText = (TextView) findViewById(R.id.contact_info_add_text);
        mNameText.setText(buffer.toString());
        mPhoneText.setText(Util.dealPhoneNumber(mItem.phone));
        mSexView = findViewById(R.id.contact_info_sex_layout);
        mFriendImage = (ImageView) findViewById(R.id.contact_info_add_image);
        mPhoneLayout = findViewById(R.id.contact_info_phone_layout);

        // Shows the logged-in child's class until the server reply replaces it.
        ChildrenItem item = LoginUtil.getChildrenItem(mContext);
        if(item != null){
            mClassText.setText(Util.checkNull(item.classinfoName));
        }

        if("1".equals(mItem.role)){
            mSexView.setVisibility(View.VISIBLE);
            if("1".equals(mItem.sex)){
                mSexText.setText("男");
            }else if("2".equals(mItem.sex)){
                mSexText.setText("女");
            }else{
                mSexText.setText("未知");
            }
            ChildrenItem childrenItem = LoginUtil.getChildrenItem(mContext);
            if(childrenItem != null){
                // When the child's setting is "0", the SMS and call buttons are hidden for a
                // teacher contact.
                if("0".equals(childrenItem.teachphoVisibleToParent)){
                    mSmsView.setVisibility(View.GONE);
                    mCallView.setVisibility(View.GONE);
                }
            }
            mPhoneLayout.setVisibility(View.VISIBLE);
            imageLoader.displayImage(mItem.portraitPath, mHeaderImage, WXApplication.getInstance().optionsCircle);
        }else{
            imageLoader.displayImage(mItem.parentPath, mHeaderImage, WXApplication.getInstance().optionsCircle);

        }

        // If isFriend is neither "0" nor "1", the layout's default text stays and the add button
        // does nothing when pressed.
        if("0".equals(mItem.isFriend)){
            mAddText.setText("加为好友");
            mFriendImage.setImageResource(R.drawable.wx_contact_make_friend_icon);
        }else if("1".equals(mItem.isFriend)){
            mAddText.setText("删除好友");
            mFriendImage.setImageResource(R.drawable.wx_contact_delete_friend_icon);
        }


        // The reply arrives in handler, which updates both the screen and the database.
        Map<String, String> param = HttpRequestUtil.getCommonParams("personalMessage");
        param.put("userType", mItem.role);
        param.put("id", Util.checkNull(mItem.userId));
        param.put("stuId", Util.checkNull(mItem.studentId));
        HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", param, PersonInformationResp.class, handler);

    }

    @Override
    public void bindListener() {
        mSmsView.setOnClickListener(this);
        mCallView.setOnClickListener(this);
        mChatView.setOnClickListener(this);
        mAddView.setOnClickListener(this);
        mReportView.setOnClickListener(this);

    }

    @Override
    public int getActivityLayout() {
        return R.layout.wx_contact_info_activity;
    }

    private void getBundle(){
        mDbHelper = new ContactsDBHelper(mContext, LoginUtil.getUserId(mContext));
        // Both ids come from the Intent that opened this screen, and the database is opened for
        // the logged-in user.
        String userId = getIntent().getStringExtra("userId");
        String studentId = getIntent().getStringExtra("studentId");
        mItem = mDbHelper.queryContactById(userId, studentId);
        if(mItem == null){
            mItem = new ContactItem();
            mItem.userId = userId;
            mItem.studentId = studentId;
            // A contact not in the database is taken as a teacher ("1") when no studentId is
            // given, otherwise as role "2".
            mItem.role = TextUtils.isEmpty(studentId) ? "1" : "2";
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.common_title_right:
                // The report screen gets only the contact's name.
                Intent intent = new Intent(mContext, ContactReportActivity.class);
                if(mItem != null){
                    intent.putExtra("name", mItem.name);
                }
                startActivity(intent);
                break;

            case R.id.contact_info_sms_view:
                if(!TextUtils.isEmpty(mItem.phone)){
                    // Opens a messaging app addressed to the number and also passes the number as
                    // an extra.
                    Uri smsToUri = Uri.parse("smsto:" + mItem.phone);
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                    smsIntent.putExtra("phone", mItem.phone);
                    startActivity(smsIntent);
                }else{
                    showToast("对方暂无联系方式");
                }
                break;

            case R.id.contact_info_call_view:

                if(!TextUtils.isEmpty(mItem.phone)){
                    CommonDialog dialog = new CommonDialog(mContext, "提示", "是否拨打：" + Util.dealPhoneNumber(mItem.phone),
                            "取消", "确定", new CommonDialog.OnButtonClickListener() {

                        @Override
                        public void onConfirmClick() {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.CALL");
                            // Dials only the part before the first '#', e.g. "12345#67" dials
                            // "12345", and only after the user confirms.
                            intent.setData(Uri.parse("tel:" + Util.checkNull(mItem.phone).split("[#]")[0]));
                            startActivity(intent);
                        }

                        @Override
                        public void onCancelClick() {

                        }
                    });
                    dialog.setTextGravity(Gravity.CENTER, -1);
                    dialog.showDialog();
                }else{
                    showToast("对方暂无联系方式");
                }
                break;

            case R.id.contact_info_chat_view:
                if(mItem != null){
                    // Chat is opened by userId and studentId, the same pair getBundle uses to find
                    // the contact.
                    Intent i = new Intent(mContext, ChatMessageActivity.class);
                    i.putExtra("userId", mItem.userId);
                    i.putExtra("studentId", mItem.studentId);
                    startActivity(i);
                }

                break;

            case R.id.contact_info_add_view:
                if("0".equals(mItem.isFriend)){
                    ProgressUtil.showProgressDialog(mContext, "请求中...");
                    // The button stays disabled until addHandler gets a reply, so repeated taps
                    // cannot send duplicate requests.
                    mAddView.setEnabled(false);
                    Map<String,String> params = HttpRequestUtil.getCommonParams("createContact");
                    params.put("contactUserId", Util.checkNull(mItem.userId));
                    params.put("contactStudentId", Util.checkNull(mItem.studentId));
                    params.put("contactType", Util.checkNull(mItem.role));
                    // Sends the contact's ids, role and appellation; the server replies with the
                    // new contactId.
                    params.put("contactAppellation", Util.checkNull(mItem.appellation));

                    HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", params, ContactAddResp.class, addHandler);
                }else if("1".equals(mItem.isFriend)){
                    ProgressUtil.showProgressDialog(mContext, "请求中...");
                    mAddView.setEnabled(false);
                    Map<String,String> params = HttpRequestUtil.getCommonParams("deleteContact");
                    // Deletion only needs the contactId stored when the friend was added.
                    params.put("contactId", Util.checkNull(mItem.contactId));
                    HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", params, ContactAddResp.class, delHandler);
                }
                break;

            default:
                break;
        }
    }


}
