/*
 * Shows the "me" tab with the parent's and the current child's details, and routes taps on its
 * rows. onCreateView wires every row id to onClick. onResume calls updateInfo, so edits made on
 * other screens appear on return. Most rows open an activity. Cache clearing, the gesture-password
 * dialog, the update check and logout are handled in place. The update check's reply goes to
 * updateHandler, which hands a newer version to the hosting WXMainFragmentActivity.
 */
package com.syvafen.wx.family.ui.pc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.syvafen.wx.family.R;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.global.GlobalVariable;
import com.syvafen.wx.family.logic.model.ChildrenItem;
import com.syvafen.wx.family.logic.model.VersionItem;
import com.syvafen.wx.family.logic.model.response.CommonResp;
import com.syvafen.wx.family.logic.model.response.VersionResp;
import com.syvafen.wx.family.ui.WXMainFragmentActivity;
import com.syvafen.wx.family.ui.gesture.GesturePasswordActivity;
import com.syvafen.wx.family.ui.setting.AboutUsActivity;
import com.syvafen.wx.family.ui.setting.FeedbackActivity;
import com.syvafen.wx.family.util.CommonTitleUtil;
import com.syvafen.wx.family.util.HttpRequestUtil;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.SharedPreferencesUtil;
import com.syvafen.wx.family.util.Util;
import com.syvafen.wx.family.widget.CommonDialog;
import com.syvafen.wx.family.widget.GestureSettingDialog;
import com.syvafen.wx.family.widget.NetHandler;

import java.util.Map;

/**
 * 主页“我的”标签：家长与当前孩子信息，以及个人中心各项入口。
 */
public class PersonCenterFragment extends Fragment implements View.OnClickListener {

	private Context mContext;
	private ImageView mHeaderImage;
	private TextView mNameText;
	private TextView mChildText;
	private TextView mClassText;
	private GestureSettingDialog mGestureDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		View view = inflater.inflate(R.layout.wx_personal_center_activity, container, false);
		CommonTitleUtil.initCommonTitle(view, getString(R.string.wx_tab_person), 0, true, true);
		mHeaderImage = (ImageView) view.findViewById(R.id.userheader_imageview);
		mNameText = (TextView) view.findViewById(R.id.username_textview);
		mChildText = (TextView) view.findViewById(R.id.children_name);
		mClassText = (TextView) view.findViewById(R.id.person_info_class);
		// Every id here needs a matching case in onClick; a row missing from this array never
		// reaches it.
		int[] rows = { R.id.accouts_view, R.id.myswitch_view, R.id.mymodify_view, R.id.gesture_password_view,
				R.id.qrcode_view, R.id.feedback_view, R.id.aboutus_view, R.id.ll_help_main, R.id.my_clear_views,
				R.id.upgrate_view, R.id.sign_out_view };
		for (int id : rows) {
			view.findViewById(id).setOnClickListener(this);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateInfo();
	}

	/** 刷新家长头像、姓名及当前孩子和班级 */
	public void updateInfo() {
		// updateInfo is public and may be called before onCreateView, when the views are still
		// null; it then does nothing.
		if (mNameText == null || mContext == null) {
			return;
		}
		mNameText.setText(SharedPreferencesUtil.getSharedPreferences(mContext, "name", ""));
		ImageLoader.getInstance().displayImage(SharedPreferencesUtil.getSharedPreferences(mContext, "header", ""),
				mHeaderImage, WXApplication.getInstance().optionsCircle);
		// A null child clears both child lines, and a null name or class goes through
		// Util.checkNull.
		ChildrenItem item = LoginUtil.getChildrenItem(mContext);
		mChildText.setText(item == null ? "" : Util.checkNull(item.studentName));
		mClassText.setText(item == null ? "" : Util.checkNull(item.classinfoName));
	}

	@Override
	public void onClick(View v) {
		// Cases that open a screen only set intent, which is started after the switch. Cases that
		// act in place leave it null.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.accouts_view:
			intent = new Intent(mContext, AccountInfoActivity.class);
			break;
		case R.id.myswitch_view:
			intent = new Intent(mContext, ChooseChildrenActivity.class);
			intent.putExtra("flag", true);
			break;
		case R.id.mymodify_view:
			intent = new Intent(mContext, ForgetPasswordActivity.class);
			intent.putExtra("isLogin", true);
			intent.putExtra("phone", SharedPreferencesUtil.getSharedPreferences(mContext, "telphone", ""));
			break;
		case R.id.gesture_password_view:
			showGestureDialog();
			break;
		case R.id.qrcode_view:
			intent = new Intent(mContext, QRCodeActivity.class);
			break;
		case R.id.feedback_view:
			intent = new Intent(mContext, FeedbackActivity.class);
			break;
		case R.id.aboutus_view:
			intent = new Intent(mContext, AboutUsActivity.class);
			break;
		case R.id.ll_help_main:
			intent = new Intent(mContext, HelpCenterActivity.class);
			break;
		case R.id.my_clear_views:
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();
			Toast.makeText(mContext, R.string.set_clear_cache_toast, Toast.LENGTH_SHORT).show();
			break;
		case R.id.upgrate_view:
			Map<String, String> param = HttpRequestUtil.getCommonParams("clientUpdate");
			// The local version code is sent, and updateHandler compares it again with the code
			// the server returns.
			param.put("version", String.valueOf(GlobalVariable.versionCode));
			param.put("appType", "2");
			param.put("platform", "1");
			HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", param, VersionResp.class,
					updateHandler);
			break;
		case R.id.sign_out_view:
			showLogoutDialog();
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	/** 手势密码：开启时可修改或关闭，未开启时可开启 */
	private void showGestureDialog() {
		// The key includes the user id, so each account keeps its own gesture setting. A stored
		// "0" counts as on; any other value, including a missing one, counts as off.
		final boolean on = "0".equals(SharedPreferencesUtil.getSharedPreferences(mContext,
				"sp_gesture_pwd_switch_key" + LoginUtil.getUserId(mContext), ""));
		mGestureDialog = new GestureSettingDialog(mContext, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mGestureDialog.dismiss();
				int type;
				// The modify button always means change. The switch button closes when on and sets
				// when off. Any other click only dismisses the dialog.
				if (v.getId() == R.id.gesture_setting_modify) {
					type = GesturePasswordActivity.GESTURE_PWD_TYPE_CHANGE;
				} else if (v.getId() == R.id.gesture_setting_switch) {
					type = on ? GesturePasswordActivity.GESTURE_PWD_TYPE_CLOSE : GesturePasswordActivity.GESTURE_PWD_TYPE_SET;
				} else {
					return;
				}
				Intent intent = new Intent(mContext, GesturePasswordActivity.class);
				intent.putExtra(GesturePasswordActivity.INTENT_GESTURE_PWD_KEY, type);
				startActivity(intent);
			}
		});
		mGestureDialog.setSwitchText(on ? "关闭手势密码" : "开启手势密码", on);
		mGestureDialog.showDialog();
	}

	private void showLogoutDialog() {
		CommonDialog dialog = new CommonDialog(mContext, getString(R.string.ysh_sign_out),
				getString(R.string.settings_logout_warning_tip), new CommonDialog.OnButtonClickListener() {
					@Override
					public void onConfirmClick() {
						// The saved password is cleared before logging out, so the login form will
						// not fill it in again.
						SharedPreferencesUtil.saveSharedPreferences(mContext, "password", "");
						// A plain Handler is passed, so the server's logout reply is ignored;
						// local logout does not wait for it.
						HttpRequestUtil.sendHttpGetCommonRequest(mContext, "parent/logout", CommonResp.class, new Handler());
						LoginUtil.logout(mContext);
					}

					@Override
					public void onCancelClick() {
					}
				});
		dialog.showDialog();
	}

	private NetHandler updateHandler = new NetHandler(true) {
		@Override
		public void onSuccess(String errMsg, Message msg) {
			VersionResp resp = (VersionResp) msg.obj;
			VersionItem item = resp.getVersionItem();
			// An update is offered only if an APK URL is present and the remote code is higher.
			// With a local code of 12, "13" leads to dealVersionUpdate, while "12" shows the
			// up-to-date toast. The cast requires this fragment to be hosted by
			// WXMainFragmentActivity.
			if (item != null && !TextUtils.isEmpty(item.getApkUrl())
					&& Integer.valueOf(item.getVersionCode()) > GlobalVariable.versionCode) {
				((WXMainFragmentActivity) getActivity()).dealVersionUpdate(resp);
			} else {
				Toast.makeText(mContext, R.string.set_version_update_latest_toast, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailed(String errCode, String errMsg, Message msg) {
			// Failures without a message show nothing.
			if (!TextUtils.isEmpty(errMsg)) {
				Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
