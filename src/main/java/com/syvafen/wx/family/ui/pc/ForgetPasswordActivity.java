/*
 * Lets a user reset the account password with a phone verification code, in one of two modes
 * chosen by the "isLogin" extra. In login mode the phone field is locked and a confirm-password
 * field is shown; otherwise the number can be edited. Requesting a code starts a 61-second
 * countdown, which the code handler cancels on any failure. Saving checks the inputs and sends the
 * MD5 of the new password with the code; on success it stores the phone, clears the saved password
 * and closes the screen.
 */
package com.syvafen.wx.family.ui.pc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.logic.model.response.CommonResp;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.util.CommonTitleUtil;
import com.syvafen.wx.family.util.HttpRequestUtil;
import com.syvafen.wx.family.util.ProgressUtil;
import com.syvafen.wx.family.util.SecurityUtil;
import com.syvafen.wx.family.util.SharedPreferencesUtil;
import com.syvafen.wx.family.util.StringUtil;
import com.syvafen.wx.family.util.Util;
import com.syvafen.wx.family.widget.CommonDialog;
import com.syvafen.wx.family.widget.NetHandler;

import java.util.Map;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener{
	
	private EditText telphoneEditText = null;
	private EditText codeEditText = null;
	private EditText passwordEditText = null;
	private TextView codeButton = null;
	private View titleRight = null;
	
	private View mNoticeView;
	private View mConfirmView;
	private EditText mConfirmEdit;
	private View mPhoneDeleteView;
	private Button mCallButton;
	
	/**
	 * Set from the intent in getBundle; it decides the title, the visible fields, whether the
	 * phone can be edited and whether LoginActivity is started after success.
	 */
	private boolean isLogin = false;
	/**
	 * Raw phone number: read from the intent, kept in the phone field's tag, overwritten by the
	 * save branch of onClick and persisted by forgetHandler on success.
	 */
	private String telphone;
	private CommonDialog mCommonDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(this.getActivityLayout());
		// Must run before initViews, which reads isLogin and telphone to choose the layout mode.
		getBundle();
		initViews();
		bindListener();
	}
	
	private void getBundle(){
		isLogin = getIntent().getBooleanExtra("isLogin", false);
		telphone = getIntent().getStringExtra("phone");
	}
	
	@Override
	public void initViews() {
		telphoneEditText = (EditText)findViewById(R.id.telphone_edittext);
		codeEditText = (EditText)findViewById(R.id.code_edittext);
		passwordEditText = (EditText)findViewById(R.id.password_edittext);
		codeButton = (TextView)findViewById(R.id.code_button);
		titleRight = findViewById(R.id.common_title_right);	
		mNoticeView = findViewById(R.id.login_notice_layout);
		mConfirmView = findViewById(R.id.confirm_password_layout);
		mConfirmEdit = (EditText)findViewById(R.id.confirm_password_edittext);
		mPhoneDeleteView = findViewById(R.id.forget_password_telphone_delete);
		mCallButton = (Button)findViewById(R.id.call_button);
		
		if(isLogin) {
			CommonTitleUtil.initCommonTitle(ForgetPasswordActivity.this,
					"修改密码", "保存", false, false);
			mNoticeView.setVisibility(View.VISIBLE);
			mConfirmView.setVisibility(View.VISIBLE);
			telphoneEditText.setText(Util.dealPhoneNumber(telphone));
			// The tag keeps the unformatted number, because the field shows the value returned by
			// dealPhoneNumber and the onClick branches fall back to the tag.
			telphoneEditText.setTag(telphone);
			telphoneEditText.setEnabled(false);
		} else {
			CommonTitleUtil.initCommonTitle(ForgetPasswordActivity.this,
					this.getString(R.string.ysh_forget_password2), "保存", false, false);
			mNoticeView.setVisibility(View.GONE);
			mConfirmView.setVisibility(View.GONE);
			telphoneEditText.setText(Util.dealPhoneNumber(telphone));
			telphoneEditText.setTag(telphone);
		}
	}

	@Override
	public void bindListener() {
		mPhoneDeleteView.setOnClickListener(this);
		codeButton.setOnClickListener(this);
		titleRight.setOnClickListener(this);
		mCallButton.setOnClickListener(this);
	}

	@Override
	public int getActivityLayout() {
		return R.layout.ysh_forget_password_activity;
	}

	@Override
	public void onClick(View v) {
		if(v == codeButton){
			String telphone;
			if (isLogin) {
				telphone = (String) telphoneEditText.getTag();
			} else {
				telphone = this.telphoneEditText.getText().toString().trim();
				if(!TextUtils.isEmpty(telphone)) {
					// Text containing '*' is treated as the untouched formatted value, so the raw
					// number from the tag is used; a number the user typed is used as it is.
					if(telphone.contains("*")) {
						telphone = (String)this.telphoneEditText.getTag();
					}
				}
			}
			
			if (StringUtil.isEmpty(telphone))
			{
				this.showToast(this.getString(R.string.ysh_telphone_empty));
				return;
			}
			if (!Util.isPhoneNumber(telphone))
			{
				this.showToast(this.getString(R.string.publish_info_phone_check_toast));
				return;
			}
			
			// Disabling the button and starting the countdown before the request blocks repeat
			// taps; codeHandler undoes both if the request fails.
			codeButton.setEnabled(false);
			this.codeControl();
			this.showToast(this.getString(R.string.ysh_send_sms));
			
			Map<String, String> params = HttpRequestUtil.getCommonParams("authCode");
			params.put("phone", telphone);
            params.put("type","1");
			HttpRequestUtil.sendHttpPostCommonRequest(mContext,
					"parent/getVerifyCode", params, CommonResp.class, codeHandler);
			
		}else if(v == titleRight){
			if (isLogin) {
				this.telphone = (String) telphoneEditText.getTag();
			} else {
				this.telphone = telphoneEditText.getText().toString().trim();
				if(!TextUtils.isEmpty(this.telphone)) {
					if(this.telphone.contains("*")) {
						this.telphone = (String)telphoneEditText.getTag();
					}
				}
			}
			
			String code = codeEditText.getText().toString().trim();
			String password = passwordEditText.getText().toString().trim();
			String confirmPassword = mConfirmEdit.getText().toString().trim();
			if (StringUtil.isEmpty(telphone))
			{
				this.showToast(this.getString(R.string.ysh_telphone_empty));
				return;
			}
			if (!Util.isPhoneNumber(telphone))
			{
				this.showToast(this.getString(R.string.publish_info_phone_check_toast));
				return;
			}
			if (StringUtil.isEmpty(code))
			{
				this.showToast(this.getString(R.string.ysh_code_empty));
				return;
			}
			if (StringUtil.isEmpty(password)) {
				this.showToast(this.getString(R.string.ysh_password_empty));
				return;
			}
			// The bounds are inclusive: 6 and 20 characters pass, while 5 or 21 are rejected.
			if (password.length() < 6 || password.length() > 20) {
				this.showToast(this.getString(R.string.ysh_password_error));
				return;
			}
			
			// Confirmation is checked only in login mode, since the confirm field is hidden
			// otherwise; the last check compares the new password with the phone number minus its
			// first five characters.
			try{
			    if(isLogin) {
				    if(TextUtils.isEmpty(confirmPassword)) {
					   this.showToast(this.getString(R.string.ysh_sure_password_empty));
					   return;
				   } else if(!confirmPassword.equals(password)) {
					   this.showToast(this.getString(R.string.ysh_pwd_not_eq));
					   return;
				   } else if(password.equals((this.telphone.substring(5)))) {
					this.showToast("新密码不能与初始密码一致");
					return;
				}
			    }
			} catch(Exception e) {
				
			}
			
			// Closed in forgetHandler.handleMessage, which runs for every reply to this request.
			ProgressUtil.showProgressDialog(this, this.getString(R.string.ysh_update_password));
			
			Map<String, String> reqMap = HttpRequestUtil
					.getCommonParams("forgotPwd");
			reqMap.put("phone", this.telphone);
			reqMap.put("authCode", code);
			// Only the MD5 hash of the password goes into the request map, not the typed text.
			reqMap.put("newPassword", SecurityUtil.MD5(password));
			HttpRequestUtil.sendHttpPostCommonRequest(this,
					"parent/passwordReset", reqMap, CommonResp.class,
					forgetHandler);
		} else if(v == mPhoneDeleteView) {
			telphoneEditText.setText("");
		} else if(v == mCallButton) {
			// The dialog is built on the first tap and reused; the isShowing check keeps a second
			// tap from showing it twice.
			if(mCommonDialog == null) {
				mCommonDialog = new CommonDialog(mContext, "是否拨打客服电话", "400-000-0000",
						"取消", "确定",
						new CommonDialog.OnButtonClickListener() {
							
							@Override
							public void onConfirmClick() {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_CALL);
								intent.setData(Uri.parse("tel:400-000-0000"));
								startActivity(intent);
							}

							@Override
							public void onCancelClick() {
								
							}
						});
			}
			
			if(!mCommonDialog.isShowing()) {
				mCommonDialog.showDialog();
			}
		}
		
	}
	
	/**
	 * Runs for 61000 ms with 1000 ms ticks, and the label subtracts one: the first tick, at about
	 * 61000 ms, shows 60, and the count falls toward 0 before onFinish restores the button.
	 */
	private CountDownTimer timer = new CountDownTimer(61000, 1000) {
		public void onTick(long millisUntilFinished) {
			codeButton.setText(getString(R.string.ysh_get_validate_number_again) + "(" + (millisUntilFinished/1000 - 1) + ")");
		}

		public void onFinish() {
			codeButton.setEnabled(true);
			codeButton.setText(getString(R.string.ysh_get_validate_number));
		}
	};
	
	private void codeControl()
	{
		timer.start();
	}

	@Override
	protected void onDestroy() {
		// Stops pending ticks so the timer does not update the button after the activity is
		// destroyed.
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * Called from every codeHandler failure path so the user can request a new code at once.
	 */
	private void cancelCodeControl()
	{
		timer.cancel();
		codeButton.setEnabled(true);
		codeButton.setText(getString(R.string.ysh_get_validate_number));
	}
	
	private NetHandler codeHandler = new NetHandler(false) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}

		@Override
		public void onSuccess(String successMsg, Message msg) {
			showToast(getString(R.string.ysh_codetophone));
		}

		@Override
		public void onFailed(String errCode, String errMsg, Message msg) {
			Toast toast = Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT);
			toast.show();
			cancelCodeControl();
		}

		@Override
		public void netTimeout() {
			cancelCodeControl();
		}

		@Override
		public void networkErr() {
			cancelCodeControl();
		}

		@Override
		public void otherErr() {
			cancelCodeControl();
		}
	};
	
	private NetHandler forgetHandler = new NetHandler(false) {

		@Override
		public void handleMessage(Message msg) {
			// Runs before super.handleMessage for every message this handler receives, so the
			// progress dialog opened by the save action is closed whether the request succeeds or
			// fails.
			ProgressUtil.dismissProgressDialog();
			super.handleMessage(msg);
		}

		@Override
		public void onSuccess(String successMsg, Message msg)
		{
			// Keeps the phone for a later login and blanks the stored password, which no longer
			// matches; in login mode the user is then sent to LoginActivity before this screen
			// closes.
			SharedPreferencesUtil.saveSharedPreferences(mContext, "telphone", telphone);
			SharedPreferencesUtil.saveSharedPreferences(mContext, "password", "");
			if(isLogin) {
				Intent intent = new Intent(ForgetPasswordActivity.this, LoginActivity.class);
				ForgetPasswordActivity.this.startActivity(intent);
			}
			finish();
		}
		
		@Override
		public void onFailed(String errCode, String errMsg, Message msg) {
			showToast(errMsg);
		}
	};
	
}
