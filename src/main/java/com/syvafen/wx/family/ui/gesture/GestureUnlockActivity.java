/*
 * Runs one gesture-pattern screen in one of four modes read from the launching intent: set,
 * change, unlock or close. getBundle picks the mode, initViews fits the title, hint and bottom
 * link to it, and each finished drawing reaches onComplete, which checks or stores the pattern
 * through SharedPreferencesUtil. The fields newPwd, confirmPwd, verifySuccess and errorCount carry
 * progress between drawings. Each per-user switch key, the stored pattern and the login state are
 * changed here before the screen finishes or sends the user to log in again.
 */
package com.syvafen.wx.family.ui.gesture;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.global.GlobalVariable;
import com.syvafen.wx.family.logic.model.ChildrenItem;
import com.syvafen.wx.family.logic.model.response.CommonResp;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.ui.gesture.locus.LocusPassWordView;
import com.syvafen.wx.family.util.CommonTitleUtil;
import com.syvafen.wx.family.util.HttpRequestUtil;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.SharedPreferencesUtil;
import com.syvafen.wx.family.util.StringUtil;
import com.syvafen.wx.family.util.Util;
import com.syvafen.wx.family.widget.CommonDialog;
import com.syvafen.wx.family.widget.MarketToast;

/**
 * 设置手势密码 修改手势密码 解锁 关闭
 */
public class GestureUnlockActivity extends BaseActivity implements View.OnClickListener,
		LocusPassWordView.OnCompleteListener {

	/**
	 * 设置
	 */
	public static final int GESTURE_PWD_TYPE_SET = 0;
	/**
	 * 修改
	 */
	public static final int GESTURE_PWD_TYPE_CHANGE = 1;
	/**
	 * 输入密码解锁
	 */
	public static final int GESTURE_PWD_TYPE_UNLOCK = 2;

	/**
	 * 关闭手势密码
	 */
	public static final int GESTURE_PWD_TYPE_CLOSE = 3;

	/**
	 * Intent extra holding the mode; getBundle falls back to GESTURE_PWD_TYPE_SET when it is
	 * absent.
	 */
	public static final String INTENT_GESTURE_PWD_KEY = "intent.gesture.pwd.key";

	private View bottomView;
	private TextView bottomTextView;
	/**
	 * The branches in initViews, onComplete, onClick and onKeyDown all test this mode.
	 */
	private int pwdType = GESTURE_PWD_TYPE_SET;// 默认为设置手势密码
	private LocusPassWordView locusPassWordView;
	private TextView noticeTextView;
	/**
	 * newPwd keeps the first drawing of a new pattern, and while it is empty the next drawing
	 * counts as that first one; confirmPwd keeps the latest drawing and is also what the title's
	 * right button saves.
	 */
	private String newPwd, confirmPwd;
	/**
	 * Wrong attempts left in change, unlock and close modes; it is shared by all three and
	 * refilled to 5 once it reaches zero.
	 */
	private int errorCount = 5;
	private ImageView headImg;
	/**
	 * Read from the "isFirst" extra; in set mode it keeps the skip link visible and makes Back
	 * write "1" to the switch key.
	 */
	private boolean isFirstSetting = false; // 是否是第一次设置
	/**
	 * Used only in change mode: false while the old pattern is still being checked, true once it
	 * matched and a new pattern is being drawn.
	 */
	private boolean verifySuccess = false;

	public View rightView; // 右边按钮
	public View leftView; // 左边按钮

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Raised for the life of this screen and lowered again in onDestroy.
		GlobalVariable.GESTURE_PASSWORD_RUNNING = true;
		setContentView(getActivityLayout());
		// Must run before initViews, which branches on pwdType and isFirstSetting.
		getBundle();
		initViews();
		bindListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears any leftover drawing each time the screen returns to the foreground.
		resetGesturePwdView();
	}

	@Override
	public void initViews() {
		noticeTextView = (TextView) findViewById(R.id.gesture_notice_text);
		headImg = (ImageView) findViewById(R.id.gesture_header_img);
		locusPassWordView = (LocusPassWordView) findViewById(R.id.gesture_locus_password_view);
		setLayoutParams();

		bottomView = findViewById(R.id.gesture_bottom_view);
		bottomTextView = (TextView) findViewById(R.id.gesture_bottom_text);
		rightView = findViewById(R.id.common_title_right);
		leftView = findViewById(R.id.common_title_left);
		// The save button stays disabled until the two drawings of a new pattern match in
		// onComplete.
		rightView.setEnabled(false);
		leftView.setEnabled(true);

		showUserHeader();
		if (pwdType == GESTURE_PWD_TYPE_SET) {// 设置密码
			showUserHeader();
			bottomTextView.setText("跳过>>");
			noticeTextView.setText("请输入手势密码");
			CommonTitleUtil.initCommonTitle(GestureUnlockActivity.this, "设置手势密码", "保存", false, true);
			if (!isFirstSetting) { // 如果不是第一次设置
				bottomView.setVisibility(View.INVISIBLE); // 设置底部按钮隐藏
			}
			// In change mode the same four-point minimum is applied only after the old pattern has
			// been verified.
			locusPassWordView.setPasswordMinLength(4);
		} else if (pwdType == GESTURE_PWD_TYPE_CHANGE) {// 修改密码
			CommonTitleUtil.initCommonTitle(GestureUnlockActivity.this, "修改手势密码", null, false, true);
			noticeTextView.setText("请输入原手势密码");
			bottomTextView.setText("忘记手势密码?");
		} else if (pwdType == GESTURE_PWD_TYPE_UNLOCK) {// 解锁
			ChildrenItem childrenItem = LoginUtil.getChildrenItem(mContext);
			if(childrenItem != null){
				noticeTextView.setText(Util.checkNull(childrenItem.studentName));
			}
			CommonTitleUtil.initCommonTitle(GestureUnlockActivity.this, "解锁手势密码", null, true, true);
			bottomTextView.setText("忘记手势密码?");
			// In unlock mode the left title button is disabled, so the title bar offers no way to
			// leave without the pattern.
			leftView.setEnabled(false);

		} else if (pwdType == GESTURE_PWD_TYPE_CLOSE) {// 关闭，需要输入原手势密码
			noticeTextView.setText("请输入原手势密码");
			CommonTitleUtil.initCommonTitle(GestureUnlockActivity.this, "关闭手势密码", null, false, true);
			bottomTextView.setText("忘记手势密码?");
		}
	}

	private void setLayoutParams() {
		// 设置手势密码控件大小
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) locusPassWordView.getLayoutParams();
		// Makes the pattern grid a square at 75% of screen width; for a width of 1080 both sides
		// become 810.
		params.height = (int)(GlobalVariable.screenWidth * 0.75);
		params.width = (int)(GlobalVariable.screenWidth * 0.75);
		locusPassWordView.setLayoutParams(params);
	}

	private void showUserHeader(){
		String header = SharedPreferencesUtil.getSharedPreferences(
				mContext, "header", "");
		imageLoader.displayImage(header, headImg,
				WXApplication.getInstance().optionsCircle);
		headImg.setVisibility(View.VISIBLE);
	}

	@Override
	public void bindListener() {
		rightView.setOnClickListener(this);
		leftView.setOnClickListener(this);
		locusPassWordView.setOnCompleteListener(this);
		bottomView.setOnClickListener(this);
	}

	@Override
	public void onComplete(String password) {
		if (pwdType == GESTURE_PWD_TYPE_SET) {
			// Two passes: the first drawing is kept and the user is asked to repeat it, and the
			// second is compared with it.
			if (TextUtils.isEmpty(newPwd)) {
				newPwd = password;
				noticeTextView.setText("请再次输入手势密码");
				resetGesturePwdView();
			} else {
				confirmPwd = password;
				// On a match the switch key is set to "0", the pattern is stored and the screen
				// closes. On a mismatch newPwd is kept, so the next drawing is checked against the
				// same first one.
				if (SharedPreferencesUtil.verifyGesturePassWord(mContext, newPwd, confirmPwd)) {
					rightView.setEnabled(true);
					SharedPreferencesUtil.saveSharedPreferences(mContext,
							"sp_gesture_pwd_switch_key"
									+ LoginUtil.getUserId(mContext), "0");
					SharedPreferencesUtil.saveGesturePassWord(mContext, confirmPwd);// 保存手势密码
					locusPassWordView.clearPassword();
					showToast("手势密码设置成功");
					finish();
				} else {
					noticeTextView.setText("两次输入的手势密码不相同，请再次输入");
					noticeTextView.setTextColor(getResources().getColor(R.color.wx_red_e04545));
					resetGesturePwdView();
				}
			}
		} else if (pwdType == GESTURE_PWD_TYPE_CHANGE) {
			if (!verifySuccess) {// 如果验证密码不符合，一直验证，密码正确，改变提示语
				confirmPwd = password;
				// Checks the drawing with null in place of a new pattern; a failure costs one
				// attempt and the user stays at this stage.
				if (SharedPreferencesUtil.verifyGesturePassWord(mContext, null, confirmPwd)) {
					resetGesturePwdView();
					noticeTextView.setText("请输入手势密码");
					noticeTextView.setTextColor(getResources().getColor(R.color.wx_black_3c3c3c));
					verifySuccess = true;
					locusPassWordView.setPasswordMinLength(4);
				} else {
					errorCount--;
					countError(errorCount);
					resetGesturePwdView();
				}
			} else {
				// After verification the same two-pass new-pattern flow as set mode runs, without
				// touching the switch key.
				if (TextUtils.isEmpty(newPwd)) {
					newPwd = password;
					noticeTextView.setText("请再次输入手势密码");
					resetGesturePwdView();
				} else {
					confirmPwd = password;
					if (SharedPreferencesUtil.verifyGesturePassWord(mContext, newPwd, confirmPwd)) {
						rightView.setEnabled(true);
						SharedPreferencesUtil.saveGesturePassWord(mContext, confirmPwd);// 保存手势密码
						locusPassWordView.clearPassword();
						showToast("手势密码修改成功");
						finish();
					} else {
						noticeTextView.setText("两次输入的手势密码不相同，请再次输入");
						noticeTextView.setTextColor(getResources().getColor(R.color.wx_red_e04545));
						resetGesturePwdView();
					}
				}
			}
		} else if (pwdType == GESTURE_PWD_TYPE_UNLOCK) { // 解锁手势密码
			confirmPwd = password;
			if (SharedPreferencesUtil.verifyGesturePassWord(mContext, null, confirmPwd)) {
				// A correct pattern clears GESTURE_SHOW and closes the lock screen.
				GlobalVariable.GESTURE_SHOW = false;
				finish();
			} else {
				errorCount--;
				countError(errorCount);
				resetGesturePwdView();
			}
		} else if (pwdType == GESTURE_PWD_TYPE_CLOSE) { // 关闭手势密码
			confirmPwd = password;
			if (SharedPreferencesUtil.verifyGesturePassWord(mContext, null, confirmPwd)) {
				// Closing needs the current pattern; on success the switch key becomes "1" and the
				// stored pattern is blanked.
				SharedPreferencesUtil.saveSharedPreferences(mContext,
						"sp_gesture_pwd_switch_key"
								+ LoginUtil.getUserId(mContext),
						"1");
				SharedPreferencesUtil.saveGesturePassWord(mContext, "");// 保存空手势密码
				showToast("手势密码已关闭");
				finish();
			} else {
				errorCount--;
				countError(errorCount);
				resetGesturePwdView();
			}
		}
	}

	/**
	 * The parameter hides the field, so only this.errorCount is refilled. Starting from 5, five
	 * wrong drawings give 4, 3, 2, 1, 0; at 0 the switch key is set to "1", the pattern is blanked
	 * and the user is logged out.
	 */
	private void countError(int errorCount) {
		locusPassWordView.markError();
		noticeTextView.setText(getResources().getString(R.string.wx_gesture_error_msg,errorCount));
		noticeTextView.setTextColor(getResources().getColor(R.color.wx_red_e04545));
		if (errorCount == 0) {
			this.errorCount = 5;
			MarketToast.showToast(mContext, "错误次数太多，请重新登录!");
			SharedPreferencesUtil.saveSharedPreferences(mContext,
					"sp_gesture_pwd_switch_key"
							+ LoginUtil.getUserId(mContext),
					"1");// 手势密码关闭
			SharedPreferencesUtil.saveGesturePassWord(mContext, "");// 保存空手势密码
			// 跳转到登录界面
			toLogin();
		}
	}

	/**
	 * Clearing happens through a message rather than directly, so the grid is not reset while
	 * onComplete is still handling the finished drawing.
	 */
	@SuppressLint("HandlerLeak")
	private Handler resetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Passes 1000L to clearPassword, leaving the drawn or error state on screen for a
				// moment before the grid resets.
				locusPassWordView.clearPassword(1000L);// 密码重置
				break;
			default:
				break;
			}

		}
	};

	private void resetGesturePwdView() {
		// Every reset in this class goes through this message, code 0, which is the only code the
		// handler acts on.
		resetHandler.sendEmptyMessage(0);
	}

	@Override
	public int getActivityLayout() {
		return R.layout.gesture_password_activity;
	}

	public void getBundle() {
		pwdType = getIntent().getIntExtra(INTENT_GESTURE_PWD_KEY, GESTURE_PWD_TYPE_SET);
		isFirstSetting = getIntent().getBooleanExtra("isFirst", false);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// In set mode the bottom link asks whether to skip setup and then writes "1" to the switch
		// key; in the other modes it is a forgot-pattern link that writes "1" and logs the user
		// out.
		case R.id.gesture_bottom_view: {
			CommonDialog commonDialog;
			if (pwdType == GESTURE_PWD_TYPE_SET) {// 设置手势密码界面，点击跳过，设置手势密码开关为关闭状态
				commonDialog = new CommonDialog(mContext, "提示", "是否跳过手势密码设置", "取消", "确定", new CommonDialog.OnButtonClickListener() {
					@Override
					public void onConfirmClick() {
						SharedPreferencesUtil.saveSharedPreferences(mContext,
								"sp_gesture_pwd_switch_key"
										+ LoginUtil.getUserId(mContext)
								, "1");
						finish();
					}

					@Override
					public void onCancelClick() {

					}
				});
			} else {
				commonDialog = new CommonDialog(mContext, "提示", "忘记手势密码需要重新登录", "取消", "确定", new CommonDialog.OnButtonClickListener() {

					@Override
					public void onConfirmClick() {
						SharedPreferencesUtil.saveSharedPreferences(mContext,
								"sp_gesture_pwd_switch_key"
										+ LoginUtil.getUserId(mContext)
								, "1");
						toLogin();
					}

					@Override
					public void onCancelClick() {

					}
				});
			}
			commonDialog.showDialog();
			break;
		}
		case R.id.common_title_left:
			finish();
			break;
		case R.id.common_title_right:
			// Saves whatever drawing confirmPwd holds, and refuses with a prompt while no drawing
			// has been made yet.
			if (!StringUtil.isEmpty(confirmPwd)) {
				SharedPreferencesUtil.saveGesturePassWord(mContext, confirmPwd);// 保存手势密码
				locusPassWordView.clearPassword();
				finish();
			} else {
				showToast("请输入手势密码");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back writes the switch key only for a first-time setup and then finishes; other modes
		// just finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (pwdType == GESTURE_PWD_TYPE_SET) {// 设置
				// 如果是第一次设置，返回保存手势密码开关为未开启状态
				if (isFirstSetting) {
					SharedPreferencesUtil.saveSharedPreferences(mContext,
							"sp_gesture_pwd_switch_key"
									+ LoginUtil.getUserId(mContext)
							, "1");
				}
			} else if (pwdType == GESTURE_PWD_TYPE_UNLOCK) {// 解锁，点击手机返回按钮无效
				// In unlock mode Back returns false without calling finish or super, so the lock
				// screen stays open.
				return false;
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 退出登录，跳转到登录界面
	 */
	private void toLogin() {
		// Sends the logout request with a new Handler that this class never reads, then clears the
		// local login state and the saved login password.
		HttpRequestUtil.sendHttpGetCommonRequest(mContext, "parent/logout", CommonResp.class, new Handler());
		LoginUtil.logout(mContext);
		SharedPreferencesUtil.saveSharedPreferences(mContext, "password", "");// 登录密码置空
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Lowers the flag raised in onCreate, so it is true only while this screen exists.
        GlobalVariable.GESTURE_PASSWORD_RUNNING = false;
	}
}
