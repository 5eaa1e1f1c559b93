/*
 * Runs one of four gesture-pattern flows (set, change, unlock or close), picked by an int intent
 * extra. onCreate must call getBundle before initViews so the title, notices and bottom link match
 * the mode. Each finished pattern from LocusPassWordView reaches onComplete, which uses newPwd,
 * confirmPwd and verifySuccess as a small state machine. Results go through SharedPreferencesUtil
 * under a switch key suffixed with the user id: "0" after a successful set, "1" after close, skip,
 * forgot or too many errors. Wrong patterns decrement errorCount, and reaching zero clears the
 * pattern and logs out.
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
 * 类描述：手势密码设置、修改、解锁与关闭
 * 
 */
public class GesturePasswordActivity extends BaseActivity implements View.OnClickListener,
		LocusPassWordView.OnCompleteListener {
	/** 手势密码设置key值 */
	public static final String INTENT_GESTURE_PWD_KEY = "intent.gesture.pwd.key";
	/** 设置手势密码 */
	public static final int GESTURE_PWD_TYPE_SET = 0;
	/** 修改手势密码 */
	public static final int GESTURE_PWD_TYPE_CHANGE = 1;
	/** 解锁手势密码 */
	public static final int GESTURE_PWD_TYPE_UNLOCK = 2;
	/** 关闭手势密码 */
	public static final int GESTURE_PWD_TYPE_CLOSE = 3;
	/**
	 * 0: 设置手势密码； 1：修改手势密码；2：解锁手势密码；3：关闭手势密码
	 */
	private int pwdType = 0;
	/**
	 * 提示信息TextView
	 */
	private TextView noticeTextView = null;
	/**
	 * 解锁图案
	 */
	private LocusPassWordView locusPassWordView = null;
	/**
	 * 底部提示文字
	 */
	private TextView bottomTextView;
	/**
	 * 底部View
	 */
	private View bottomView;
	/**
	 * 用户头像
	 */
	private ImageView headImg;
	/**
	 * First pattern of a set or change, kept while the second entry is compared against it; a
	 * mismatch does not clear it, so the next pattern is again checked against this one.
	 */
	private String newPwd;
	/**
	 * Holds the latest pattern drawn; the title save button reads it in onClick.
	 */
	private String confirmPwd;
	/**
	 * 确认
	 */
	public View rightView;
	/**
	 * 取消
	 */
	public View leftView;
	/**
	 * 错误次数
	 */
	private int errorCount = 5;
	/**
	 * 是否为第一次设置, 第一次可跳过手势密码设置
	 */
	private boolean isFirstSetting = false;
	/**
	 * 验证成功
	 */
	private boolean verifySuccess = false;

	/**
	 * 延时重置图案的Handler
	 */
	@SuppressLint("HandlerLeak")
	private Handler resetHandler = new Handler() {
		// The handler is built on the activity's main looper, so clearing runs after the current
		// onComplete returns rather than inside the view's callback.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// Only message 0 is ever sent (by resetGesturePwdView); any other what is ignored.
				locusPassWordView.clearPassword(1000);
				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getActivityLayout());
		getBundle();
		initViews();
		bindListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears any pattern left drawn when the screen comes back into view.
		resetGesturePwdView();
	}

	@Override
	public void initViews() {
		noticeTextView = (TextView) findViewById(R.id.gesture_notice_text);
		headImg = (ImageView) findViewById(R.id.gesture_header_img);
		locusPassWordView = (LocusPassWordView) findViewById(R.id.gesture_locus_password_view);
		// Runs before the other lookups but needs only locusPassWordView, which is found just
		// above.
		setLayoutParams();
		bottomView = findViewById(R.id.gesture_bottom_view);
		this.bottomTextView = (TextView) findViewById(R.id.gesture_bottom_text);
		this.rightView = findViewById(R.id.common_title_right);
		this.leftView = findViewById(R.id.common_title_left);
		// Save stays disabled until two matching patterns have been entered.
		rightView.setEnabled(false);
		leftView.setEnabled(true);
		showUserHeader();
		if (pwdType == GESTURE_PWD_TYPE_SET) {
			showUserHeader();
			bottomTextView.setText("跳过>>");
			noticeTextView.setText("请输入手势密码");
			CommonTitleUtil.initCommonTitle(this, "设置手势密码", "保存", false, true);
			// The bottom "skip" link is only offered on a first-time setup; otherwise it is hidden
			// but keeps its space.
			if (!isFirstSetting) {
				bottomView.setVisibility(View.INVISIBLE);
			}
			locusPassWordView.setPasswordMinLength(4);
		} else if (pwdType == GESTURE_PWD_TYPE_CHANGE) {
			CommonTitleUtil.initCommonTitle(this, "修改手势密码", null, false, true);
			noticeTextView.setText("请输入原手势密码");
			bottomTextView.setText("忘记手势密码?");
		} else if (pwdType == GESTURE_PWD_TYPE_UNLOCK) {
			// The unlock screen greets with the student name of the logged-in child; if no child
			// item is found, the notice keeps its layout text.
			ChildrenItem childrenItem = LoginUtil.getChildrenItem(mContext);
			if (null != childrenItem) {
				noticeTextView.setText(Util.checkNull(childrenItem.studentName));
			}
			CommonTitleUtil.initCommonTitle(this, "解锁手势密码", null, true, true);
			bottomTextView.setText("忘记手势密码?");
			// The back title button is disabled so unlock cannot be dismissed from the title bar.
			leftView.setEnabled(false);
		} else if (pwdType == GESTURE_PWD_TYPE_CLOSE) {
			noticeTextView.setText("请输入原手势密码");
			CommonTitleUtil.initCommonTitle(this, "关闭手势密码", null, false, true);
			bottomTextView.setText("忘记手势密码?");
		}
	}

	private void setLayoutParams() {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) locusPassWordView
				.getLayoutParams();
		// Makes the pattern view a square three quarters of the screen width, e.g. 1080 px wide
		// gives 810 x 810. The cast needs the view's parent to be a LinearLayout.
		params.height = (int) (GlobalVariable.screenWidth * 0.75);
		params.width = (int) (GlobalVariable.screenWidth * 0.75);
		locusPassWordView.setLayoutParams(params);
	}

	/**
	 * 显示用户头像
	 */
	private void showUserHeader() {
		// Reads the avatar address saved under "header", with "" as the fallback.
		String userHead = SharedPreferencesUtil.getSharedPreferences(mContext, "header", "");
		imageLoader.displayImage(userHead, headImg, WXApplication.getInstance().optionsCircle);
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
			// An empty newPwd marks the first of the two entries.
			if (TextUtils.isEmpty(newPwd)) {
				newPwd = password;
				noticeTextView.setText("请再次输入手势密码");
				resetGesturePwdView();
			} else {
				confirmPwd = password;
				// Both patterns are passed here for comparison; only a match saves.
				if (SharedPreferencesUtil.verifyGesturePassWord(mContext, newPwd, confirmPwd)) {
					rightView.setEnabled(true);
					// Stores "0" in the per-user switch key and then the pattern itself, before
					// closing.
					SharedPreferencesUtil.saveSharedPreferences(mContext,
							"sp_gesture_pwd_switch_key" + LoginUtil.getUserId(mContext),
							"0");
					SharedPreferencesUtil.saveGesturePassWord(mContext, confirmPwd);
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
			// Change has three stages: verify the old pattern, take the new one, then confirm it.
			if (!verifySuccess) {
				confirmPwd = password;
				// Passing null as the first argument checks the entry against the stored pattern.
				if (SharedPreferencesUtil.verifyGesturePassWord(mContext, null, confirmPwd)) {
					resetGesturePwdView();
					noticeTextView.setText("请输入手势密码");
					noticeTextView.setTextColor(getResources().getColor(R.color.wx_black_3c3c3c));
					verifySuccess = true;
					// The minimum length of 4 applies only once the old pattern is accepted, the
					// same rule set mode uses.
					locusPassWordView.setPasswordMinLength(4);
				} else {
					// 记录错误次数
					--errorCount;
					countError(errorCount);
					resetGesturePwdView();
				}
			} else if (TextUtils.isEmpty(newPwd)) {
				newPwd = password;
				noticeTextView.setText("请再次输入手势密码");
				resetGesturePwdView();
			} else {
				confirmPwd = password;
				if (SharedPreferencesUtil.verifyGesturePassWord(mContext, newPwd, confirmPwd)) {
					rightView.setEnabled(true);
					SharedPreferencesUtil.saveGesturePassWord(mContext, confirmPwd);
					locusPassWordView.clearPassword();
					showToast("手势密码修改成功");
					finish();
				} else {
					noticeTextView.setText("两次输入的手势密码不相同，请再次输入");
					noticeTextView.setTextColor(getResources().getColor(R.color.wx_red_e04545));
					resetGesturePwdView();
				}
			}
		} else if (pwdType == GESTURE_PWD_TYPE_UNLOCK) {
			// A correct unlock clears GESTURE_SHOW and closes; nothing is written to preferences.
			confirmPwd = password;
			if (SharedPreferencesUtil.verifyGesturePassWord(mContext, null, confirmPwd)) {
				GlobalVariable.GESTURE_SHOW = false;
				finish();
			} else {
				// 记录错误次数
				--errorCount;
				countError(errorCount);
				resetGesturePwdView();
			}
		} else if (pwdType == GESTURE_PWD_TYPE_CLOSE) {
			confirmPwd = password;
			if (SharedPreferencesUtil.verifyGesturePassWord(mContext, null, confirmPwd)) {
				SharedPreferencesUtil.saveSharedPreferences(mContext,
						"sp_gesture_pwd_switch_key" + LoginUtil.getUserId(mContext),
						"1");
				// Closing stores "1" in the switch key and an empty pattern.
				SharedPreferencesUtil.saveGesturePassWord(mContext, "");
				showToast("手势密码已关闭");
				finish();
			} else {// 记录错误次数
				--errorCount;
				countError(errorCount);
				resetGesturePwdView();
			}
		}
	}
	
	/**
	 * countError:错误次数统计
	 * 
	 * @param errorCount
	 */
	private void countError(int errorCount) {
		locusPassWordView.markError();
		// Shows how many tries remain through the wx_gesture_error_msg format string, e.g. 4 after
		// the first miss.
		noticeTextView.setText(getResources().getString(R.string.wx_gesture_error_msg, errorCount));
		noticeTextView.setTextColor(getResources().getColor(R.color.wx_red_e04545));
		// On the fifth straight miss the count reaches 0. The field is reset to 5, the pattern is
		// disabled and cleared, and the user is logged out.
		if (errorCount == 0) {
			this.errorCount = 5;
			MarketToast.showToast(mContext, "错误次数太多，请重新登录!");
			SharedPreferencesUtil.saveSharedPreferences(mContext,
					"sp_gesture_pwd_switch_key" + LoginUtil.getUserId(mContext), "1");
			SharedPreferencesUtil.saveGesturePassWord(mContext, "");
			toLogin();
		}
	}

	/**
	 * resetGesturePwdView:重置图案
	 * 
	 */
	private void resetGesturePwdView() {
		// Resets by posting message 0 to resetHandler instead of clearing at once.
		resetHandler.sendEmptyMessage(0);
	}

	@Override
	public int getActivityLayout() {
		return R.layout.gesture_password_activity;
	}

	/**
	 * getBundle:读取传入的手势密码类型及是否首次设置
	 * 
	 */
	public void getBundle() {
		// Without the extra, the mode falls back to set.
		pwdType = getIntent().getIntExtra(INTENT_GESTURE_PWD_KEY, GESTURE_PWD_TYPE_SET);
		// "isFirst" decides whether skipping is offered and whether backing out disables the
		// gesture.
		isFirstSetting = getIntent().getBooleanExtra("isFirst", false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gesture_bottom_view:
			CommonDialog dialog = null;
			// In set mode the bottom link means skip; in every other mode it means forgot, which
			// forces a new login.
			if (pwdType == GESTURE_PWD_TYPE_SET) {
				dialog = new CommonDialog(mContext, "提示", "是否跳过手势密码设置", "取消", "确定",
						new CommonDialog.OnButtonClickListener() {
							@Override
							public void onConfirmClick() {
								SharedPreferencesUtil.saveSharedPreferences(mContext,
										"sp_gesture_pwd_switch_key"
												+ LoginUtil.getUserId(mContext), "1");
								finish();
							}

							@Override
							public void onCancelClick() {

							}
						});
			} else {
				dialog = new CommonDialog(mContext, "提示", "忘记手势密码需要重新登录", "取消", "确定",
						new CommonDialog.OnButtonClickListener() {
							@Override
							public void onConfirmClick() {
								SharedPreferencesUtil.saveSharedPreferences(mContext,
										"sp_gesture_pwd_switch_key"
												+ LoginUtil.getUserId(mContext), "1");
								toLogin();
							}

							@Override
							public void onCancelClick() {

							}
						});
			}
			dialog.showDialog();
			break;
		case R.id.common_title_left:
			finish();
			break;
		case R.id.common_title_right:
			// Saves whatever confirmPwd holds; the button is enabled only after a matching pair.
			if (!StringUtil.isEmpty(confirmPwd)) {
				SharedPreferencesUtil.saveGesturePassWord(mContext, confirmPwd);
				locusPassWordView.clearPassword();
				finish();
			} else {
				showToast("请输入手势密码");
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Backing out of a first-time setup stores "1", so the gesture stays off.
			if (pwdType == GESTURE_PWD_TYPE_SET) {
				if (isFirstSetting) {
					SharedPreferencesUtil.saveSharedPreferences(mContext,
							"sp_gesture_pwd_switch_key" + LoginUtil.getUserId(mContext),
							"1");
				}
			} else if (pwdType == GESTURE_PWD_TYPE_UNLOCK) {
				// Returning false without finish() or super.onKeyDown means back does not leave
				// the unlock screen.
				return false;
			}
			finish();
		}
		// Non-back keys get the default handling; for back this runs after finish().
		return super.onKeyDown(keyCode, event);
	}

	private void toLogin() {
		// Sends the logout request with a new Handler that the code never reads, then logs out
		// locally and blanks the stored "password".
		HttpRequestUtil.sendHttpGetCommonRequest(mContext, "parent/logout", CommonResp.class, new Handler());
		LoginUtil.logout(mContext);
		SharedPreferencesUtil.saveSharedPreferences(mContext, "password", "");
	}
}
