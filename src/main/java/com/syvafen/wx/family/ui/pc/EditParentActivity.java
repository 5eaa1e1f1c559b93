/*
 * Lets the user edit an existing parent contact's name, appellation and phone, then submit the
 * change to the server. initViews pre-fills each field from intent extras, but only when the value
 * passes the same check used on submit. Clicking the title's right button validates the trimmed
 * input and posts an "updateParent" request built from the fields and several id extras.
 * updateHandler receives the result and either closes the screen or shows the error.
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
import com.syvafen.wx.family.widget.NetHandler;

import java.util.Map;

public class EditParentActivity extends BaseActivity {
    private static final String CMD_UPADTE_PARENT = "updateParent";
    private EditText mName;
    private EditText mAppellation;
    private EditText mPhone;
    private View mTitleRight;
    /**
     * The screen finishes only on success; on failure it stays open with the user's input intact,
     * so they can correct it and resubmit.
     */
    private NetHandler updateHandler = new NetHandler(false) {
            @Override
            public void onSuccess(String errMsg, Message msg) {
                showToast("修改家长成功");
                finish();
            }
            @Override
            public void onFailed(String errCode, String errMsg, Message msg) {
                showToast(errMsg);
            }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews runs its findViewById calls, and bindListener
        // depends on mTitleRight, which is assigned in initViews.
        setContentView(getActivityLayout());
        initViews();
        bindListener();
    }
    @Override
    public void initViews() {
        CommonTitleUtil.initCommonTitle(this, "编辑", "确定", false, false);
        mTitleRight = findViewById(R.id.common_title_right);
        mName = (EditText) findViewById(R.id.edit_name_input);
        mAppellation = (EditText) findViewById(R.id.edit_appellation_input);
        mPhone = (EditText) findViewById(R.id.edit_phone_input);
        String name = getIntent().getStringExtra("name");
        String appellation = getIntent().getStringExtra("appellation");
        String phone = getIntent().getStringExtra("phone");
        // An extra that fails its check leaves that field blank; for example, a 10-character phone
        // extra is not shown at all.
        if (checkName(name)) {
            mName.setText(name);
        }
        if (checkAppellation(appellation)) {
            mAppellation.setText(appellation);
        }
        if (checkPhone(phone)) {
            mPhone.setText(phone);
        }
    }
    @Override
    public void bindListener() {
        mTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed before the checks, so a name of only spaces fails as empty.
                String name = mName.getText().toString().trim();
                String appellation = mAppellation.getText().toString().trim();
                String phone = mPhone.getText().toString().trim();
                // The checks run in field order, and only the first invalid field gets a toast and
                // focus before the click returns.
                if (!checkName(name)) {
                    showToast("不合法的家长姓名");
                    mName.requestFocus();
                    return;
                }
                if (!checkAppellation(appellation)) {
                    showToast("称谓不能为空，且长度不大于5个字符");
                    mAppellation.requestFocus();
                    return;
                }
                if (!checkPhone(phone)) {
                    showToast("不合法的电话");
                    mPhone.requestFocus();
                    return;
                }
                Map<String, String> reqMap = HttpRequestUtil.getCommonParams(CMD_UPADTE_PARENT);
                // Absent int extras default to 0 and are sent as "0". Note that the "studentsId"
                // extra is sent under the key "studentId".
                reqMap.put("parentsStudentId", String.valueOf(getIntent().getIntExtra("parentsStudentId", 0)));
                reqMap.put("studentId", String.valueOf(getIntent().getIntExtra("studentsId", 0)));
                reqMap.put("parentsId", String.valueOf(getIntent().getIntExtra("parentsId", 0)));
                reqMap.put("parentsName", name);
                reqMap.put("parentPhone", phone);
                reqMap.put("appellation", appellation);
                // Every request from this screen sends contactsType as "0".
                reqMap.put("contactsType", "0");
                reqMap.put("isMain", String.valueOf(getIntent().getIntExtra("isMain", 0)));
                HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", reqMap, ParentListResp.class, updateHandler);
            }
        });
    }
    private boolean checkName(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        return true;
    }
    private boolean checkAppellation(String appellation) {
        // Length counts UTF-16 chars, so a 3-character appellation passes and a 6-character one
        // fails.
        if (TextUtils.isEmpty(appellation) || appellation.length() > 5) {
            return false;
        }
        return true;
    }
    private boolean checkPhone(String phone) {
        // Only the length is checked, not the content: "abcdefghijk" (11 chars) passes, while any
        // 12-character string fails.
        if (TextUtils.isEmpty(phone) || phone.length() != 11) {
            return false;
        }
        return true;
    }
    @Override
    public int getActivityLayout() {
        return R.layout.add_or_edit_parent;
    }
}
