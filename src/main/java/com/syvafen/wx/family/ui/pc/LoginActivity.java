/*
 * Runs the login screen, and skips it when a stored login already exists. login() checks the
 * fields and posts phone, MD5 password and device data. loginHandler then saves the user, stores
 * the session cookies and rewrites the children table. If the child saved under the "children"
 * preference is in the reply, selectHandler fetches that child's class and opens the main screen.
 * Otherwise, or if that request fails, the child-selection screen opens. Each path that moves on
 * finishes this activity.
 */
package com.syvafen.wx.family.ui.pc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.syvafen.wx.family.R;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.global.GlobalVariable;
import com.syvafen.wx.family.logic.model.ChildrenItem;
import com.syvafen.wx.family.logic.model.UserItem;
import com.syvafen.wx.family.logic.model.response.ChooseChildrenResp;
import com.syvafen.wx.family.logic.model.response.LoginResp;
import com.syvafen.wx.family.service.database.ChildrenDBHelper;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.ui.WXMainFragmentActivity;
import com.syvafen.wx.family.util.HttpRequestUtil;
import com.syvafen.wx.family.util.ListUtil;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.ProgressUtil;
import com.syvafen.wx.family.util.SecurityUtil;
import com.syvafen.wx.family.util.SharedPreferencesUtil;
import com.syvafen.wx.family.util.Util;
import com.syvafen.wx.family.widget.CommonDialog;
import com.syvafen.wx.family.widget.NetHandler;

import java.util.Map;

/**
 * 登录页（启动页）。从桌面启动且已有登录用户和当前孩子时直接进入主页。
 * 登录流程同 WXMainFragmentActivity 的 loginHandler。
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText mPhoneEdit;
	private EditText mPasswordEdit;
	private View mPhoneDelete;
	private View mPasswordDelete;
	private CheckBox mRememberBox;
	private View mSubmit;
	/**
	 * phone and password are copied when submitting, so the handlers use the values that were sent
	 * even if the fields change while waiting.
	 */
	private String phone;
	private String password;
	/**
	 * Set by loginHandler before the class request is sent and filled in by selectHandler;
	 * selectHandler relies on it being non-null.
	 */
	private ChildrenItem childrenItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shortcut applies only to a launch with ACTION_MAIN, such as from the launcher, and
		// only when both a user id and a student id are stored. Any other start always shows the
		// form.
		if (Intent.ACTION_MAIN.equals(getIntent().getAction())
				&& !TextUtils.isEmpty(LoginUtil.getUserId(this))
				&& !TextUtils.isEmpty(LoginUtil.getStudentId(this))) {
			startActivity(new Intent(this, WXMainFragmentActivity.class));
			finish();
			return;
		}
		setContentView(getActivityLayout());
		initViews();
		bindListener();
	}

	@Override
	public void initViews() {
		mPhoneEdit = (EditText) findViewById(R.id.login_telphone_edittext);
		mPasswordEdit = (EditText) findViewById(R.id.login_password_edittext);
		mPhoneDelete = findViewById(R.id.login_telphone_delete);
		mPasswordDelete = findViewById(R.id.login_password_delete);
		mRememberBox = (CheckBox) findViewById(R.id.login_remember_checkbox);
		mSubmit = findViewById(R.id.login_submit);
		mPhoneEdit.setText(SharedPreferencesUtil.getSharedPreferences(this, "telphone", ""));
		boolean remember = SharedPreferencesUtil.getSharedPreferences(this, "remember_pwd", false);
		mRememberBox.setChecked(remember);
		if (remember) {
			// The password field is filled from preferences only when "remember_pwd" is set.
			mPasswordEdit.setText(SharedPreferencesUtil.getSharedPreferences(this, "password", ""));
		}
	}

	@Override
	public void bindListener() {
		mPhoneDelete.setOnClickListener(this);
		mPasswordDelete.setOnClickListener(this);
		mSubmit.setOnClickListener(this);
		findViewById(R.id.forget_password_textview).setOnClickListener(this);
		findViewById(R.id.login_help_text).setOnClickListener(this);
		findViewById(R.id.login_service_phone_text).setOnClickListener(this);
	}

	@Override
	public int getActivityLayout() {
		return R.layout.wx_login_activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_telphone_delete:
			mPhoneEdit.setText("");
			break;
		case R.id.login_password_delete:
			mPasswordEdit.setText("");
			break;
		case R.id.forget_password_textview:
			Intent intent = new Intent(this, ForgetPasswordActivity.class);
			intent.putExtra("isLogin", false);
			intent.putExtra("phone", mPhoneEdit.getText().toString().trim());
			startActivity(intent);
			break;
		case R.id.login_help_text:
			startActivity(new Intent(this, HelpCenterActivity.class));
			break;
		case R.id.login_service_phone_text:
			new CommonDialog(mContext, "是否拨打客服电话", getString(R.string.service_phone), "取消", "确定",
					new CommonDialog.OnButtonClickListener() {
						@Override
						public void onConfirmClick() {
							startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getString(R.string.service_phone))));
						}

						@Override
						public void onCancelClick() {
						}
					}).showDialog();
			break;
		case R.id.login_submit:
			login();
			break;
		}
	}

	private void login() {
		phone = mPhoneEdit.getText().toString().trim();
		password = mPasswordEdit.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			showToast(getString(R.string.ysh_telphone_empty));
			return;
		}
		if (TextUtils.isEmpty(password)) {
			showToast(getString(R.string.ysh_password_empty));
			return;
		}
		// The remember choice is saved before the request, so it sticks even if the login then
		// fails.
		SharedPreferencesUtil.saveSharedPreferences(this, "remember_pwd", mRememberBox.isChecked());
		// The button stays disabled until loginHandler.onResponse re-enables it, which blocks
		// double submission.
		mSubmit.setEnabled(false);
		ProgressUtil.showProgressDialog(this, getString(R.string.login_posting));
		Map<String, String> reqMap = HttpRequestUtil.getCommonParams("");
		reqMap.put("phone", phone);
		// Only the MD5 digest of the trimmed password is sent.
		reqMap.put("password", SecurityUtil.MD5(password));
		reqMap.put("clientType", "1");
		reqMap.put("serviceType", "1");
		reqMap.put("currentVersion", Util.getApkVersionName(mContext));
		reqMap.put("deviceId", GlobalVariable.IMEI);
		HttpRequestUtil.sendHttpPostCommonRequest(mContext, "https://api.example/pc_secureproxy/parent/login",
				reqMap, LoginResp.class, loginHandler, true);
	}

	private NetHandler loginHandler = new NetHandler(true) {
		@Override
		public void onResponse() {
			super.onResponse();
			mSubmit.setEnabled(true);
		}

		@Override
		public void onSuccess(String errMsg, Message msg) {
			LoginResp resp = (LoginResp) msg.obj;
			// 初始密码未修改：先去修改密码
			if ("0".equals(resp.isActive)) {
				Intent intent = new Intent(mContext, ForgetPasswordActivity.class);
				intent.putExtra("isLogin", true);
				intent.putExtra("phone", phone);
				startActivity(intent);
				return;
			}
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
			// Cookies are saved only when the list is non-empty and a JSESSIONID value is present.
			// HTML escaping is disabled so cookie values are written as they are.
			if (!ListUtil.isEmpty(WXApplication.getInstance().cookieList)
					&& !TextUtils.isEmpty(WXApplication.getInstance().cookieContiner.get("JSESSIONID"))) {
				Gson gson = new GsonBuilder().disableHtmlEscaping().create();
				SharedPreferencesUtil.saveSharedPreferences(mContext, "sp_key_login_cookie",
						gson.toJson(WXApplication.getInstance().cookieList));
			}
			ChildrenDBHelper dbHelper = new ChildrenDBHelper(mContext, LoginUtil.getUserId(mContext));
			// Stored children for this user are always cleared first, so the table ends up holding
			// exactly the children in this reply, or none.
			dbHelper.deleteChildrens();
			if (ListUtil.isEmpty(item.children)) {
				// With no children, a user for whom WXApplication.isWXUser() is true sees a toast
				// and is marked as "0" in memory; every childless user goes straight to the main
				// screen.
				if (WXApplication.isWXUser()) {
					showToast("孩子信息缺失，请联系客服" + getString(R.string.service_phone));
					WXApplication.getInstance().loginUserItem.isWXUser = "0";
				}
				WXApplication.getInstance().childrenList = null;
				startMain();
				return;
			}
			dbHelper.insertList(item.children);
			WXApplication.getInstance().childrenList = item.children;
			String childrenId = SharedPreferencesUtil.getSharedPreferences(mContext, "children", "");
			childrenItem = null;
			// The loop does not break, so if the id appears twice the last matching child is the
			// one chosen. An empty saved id never matches.
			for (ChildrenItem children : item.children) {
				if (children != null && !TextUtils.isEmpty(childrenId) && childrenId.equals(children.studentId)) {
					childrenItem = children;
				}
			}
			if (childrenItem != null) {
				Map<String, String> param = HttpRequestUtil.getCommonParams("");
				param.put("studentId", childrenItem.studentId);
				HttpRequestUtil.sendHttpPostCommonRequest(mContext, "parent/studentSelect", param,
						ChooseChildrenResp.class, selectHandler);
			} else {
				startChooseChildren();
			}
		}

		@Override
		public void onFailed(String errCode, String errMsg, Message msg) {
			showToast(TextUtils.isEmpty(errMsg) ? "登录失败" : errMsg);
		}
	};

	private NetHandler selectHandler = new NetHandler(true) {
		@Override
		public void onSuccess(String errMsg, Message msg) {
			ChooseChildrenResp resp = (ChooseChildrenResp) msg.obj;
			// The class fields are copied into the child object held since the login reply, and
			// that same object becomes the app-wide selected child.
			childrenItem.classinfoName = resp.classinfoName;
			childrenItem.classinfoId = resp.classinfoId;
			childrenItem.groupId = resp.groupId;
			WXApplication.getInstance().selectedItem = childrenItem;
			WXApplication.getInstance().selectStudentId = childrenItem.studentId;
			ChildrenDBHelper dbHelper = new ChildrenDBHelper(mContext, LoginUtil.getUserId(mContext));
			dbHelper.updateClassInfoName(resp.classinfoName, resp.classinfoId, resp.groupId);
			startMain();
		}

		@Override
		public void onFailed(String errCode, String errMsg, Message msg) {
			// A failed class lookup does not block login; the user picks a child by hand.
			startChooseChildren();
		}
	};

	private void startMain() {
		Intent intent = new Intent(mContext, WXMainFragmentActivity.class);
		// CLEAR_TOP together with finish() ends on a single main screen, not one stacked above
		// another.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void startChooseChildren() {
		startActivity(new Intent(mContext, ChooseChildrenActivity.class));
		finish();
	}
}
