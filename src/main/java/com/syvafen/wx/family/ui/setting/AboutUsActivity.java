/*
 * Shows the about screen: a version label built from the installed APK version name, a customer
 * phone number that opens a confirm dialog before dialing, and a link to the agreement screen.
 * onCreate sets the layout, then initViews finds the views and builds the dialog, then
 * bindListener attaches the click handlers, so the views and dialog must exist before listeners
 * are bound.
 */
package com.syvafen.wx.family.ui.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.util.CommonTitleUtil;
import com.syvafen.wx.family.util.Util;
import com.syvafen.wx.family.widget.CommonDialog;

/***
 * @说明 关于问学Activity 
 *
 */
public class AboutUsActivity extends BaseActivity {

	private TextView mVersionView;//版本
	private TextView mPhoneText;//联系我们中的电话号码
	private CommonDialog mCommonDialog;
	private TextView mAgreementText;//服务协议
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getActivityLayout());
		initViews();
		bindListener();
	}

	@Override
	public void initViews() {
		CommonTitleUtil.initCommonTitle(this, "关于问学", null, false, true);
		mVersionView = (TextView) findViewById(R.id.about_version_text);
		// The label is set only when a version name is available, otherwise the layout's own text
		// stays; for example "1.2" shows as "V1.2".
		if(Util.getApkVersionName(mContext) != null){
			mVersionView.setText("V"+Util.getApkVersionName(mContext));
		}
		mPhoneText = (TextView) findViewById(R.id.about_phone_text);
		mAgreementText = (TextView) findViewById(R.id.about_agreement_text);
		//电话提示框
		mCommonDialog = new CommonDialog(mContext, "是否拨打客服电话",  
				mPhoneText.getText().toString(), "取消", "确定",
				new CommonDialog.OnButtonClickListener() {
					// The dialog's message is the phone view's text at construction time.
					@Override
					public void onConfirmClick() {
						//直接拨号
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_CALL);
						// The number is read from the phone view again on confirm. ACTION_CALL
						// dials straight away instead of opening the dialer, so it needs the call
						// permission.
						intent.setData(Uri.parse("tel:" + mPhoneText.getText().toString()));
						startActivity(intent);
					}
					
					@Override
					public void onCancelClick() {
						
					}
		});
	}

	@Override
	public void bindListener() {
		mAgreementText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//进入协议界面
				Intent intent = new Intent(mContext,AgreementActivity.class);
				startActivity(intent);
			}
		});
		mPhoneText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The showing check keeps repeated taps from opening the dialog twice.
				if(mCommonDialog != null && !mCommonDialog.isShowing()){
					mCommonDialog.showDialog();
				}
			}
		});
	}

	@Override
	public int getActivityLayout() {
		return R.layout.wx_about_us_activity;
	}

}
