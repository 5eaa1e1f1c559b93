/*
 * Collects a new parent's name, appellation and phone number, and sends them as a "saveParent"
 * request for the logged-in student when the title bar's right button is tapped. The fields are
 * checked in order. The first field that fails shows a toast and takes focus, so later fields are
 * not checked. The request goes out only when all three pass, and its result goes to addHandler,
 * which closes the screen on success.
 */
package com.syvafen.wx.family.ui.pc;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.logic.model.response.ParentListResp;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.util.CommonTitleUtil;
import com.syvafen.wx.family.util.HttpRequestUtil;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.widget.NetHandler;

import java.util.Map;

/**
 * 添加家长页面
 */
public class AddParentActivity extends BaseActivity {

    private static final String CMD_ADD_PARENT = "saveParent";

    private View mTitleRight;
    private EditText mName;
    private EditText mAppellation;
    private EditText mPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because findViewById finds nothing until it is
        // inflated. bindListener in turn needs mTitleRight from initViews.
        setContentView(getActivityLayout());
        initViews();
        bindListener();    }

    @Override
    public int getActivityLayout() {
        return R.layout.add_or_edit_parent;
    }

    @Override
    public void initViews() {
        // The right title button labelled "确定" is looked up just below and acts as the submit
        // button.
        CommonTitleUtil.initCommonTitle(this, "添加", "确定", false, false);
        mTitleRight = findViewById(R.id.common_title_right);
        mName = (EditText) findViewById(R.id.edit_name_input);
        mAppellation = (EditText) findViewById(R.id.edit_appellation_input);
        mPhone = (EditText) findViewById(R.id.edit_phone_input);
    }

    @Override
    public void bindListener() {
        mTitleRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty in the checks.
                String name = mName.getText().toString().trim();
                String appellation = mAppellation.getText().toString().trim();
                String phone = mPhone.getText().toString().trim();
                if (!checkName(name)) {
                    showToast("不合法的家长姓名");
                    mName.requestFocus();
                } else if (!checkAppellation(appellation)) {
                    showToast("称谓不能为空，且长度不大于5个字符");
                    mAppellation.requestFocus();
                } else if (!checkPhone(phone)) {
                    showToast("不合法的电话");
                    mPhone.requestFocus();
                } else {
                    Map<String, String> reqMap = HttpRequestUtil.getCommonParams(CMD_ADD_PARENT);
                    // The student is taken from the stored login and not from this form.
                    reqMap.put("studentId", LoginUtil.getStudentId(mContext));
                    reqMap.put("parentsName", name);
                    reqMap.put("parentPhone", phone);
                    reqMap.put("appellation", appellation);
                    reqMap.put("contactsType", "0");
                    reqMap.put("isMain", "0");
                    HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", reqMap, ParentListResp.class,
                            addHandler);
                }
            }
        });
    }

    private boolean checkName(String name) {
        return !TextUtils.isEmpty(name);
    }

    private boolean checkAppellation(String appellation) {
        // Counts chars and not bytes: a two-character appellation passes, and a six-character one
        // fails.
        return !TextUtils.isEmpty(appellation) && appellation.length() <= 5;
    }

    private boolean checkPhone(String phone) {
        // Only the length is checked. Any 11-character string passes, including one with
        // non-digits.
        return !TextUtils.isEmpty(phone) && phone.length() == 11;
    }

    private NetHandler addHandler = new NetHandler(false) {
        @Override
        public void onSuccess(String errMsg, Message msg) {

            showToast("添加家长成功");
            finish();
        }

        @Override
        public void onFailed(String errCode, String errMsg, Message msg) {
            // The screen stays open on failure so the user can correct the input and retry.
            showToast(errMsg);
        }
    };
}
