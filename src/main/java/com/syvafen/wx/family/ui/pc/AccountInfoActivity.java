/*
 * Shows the parents linked to the logged-in student and lets the main account holder add or delete
 * others. Each onResume posts a request for the parent list. requestHandler picks out the main
 * parent and compares its phone with the one saved at login. Only for the main account does it
 * remove that entry, hand the rest to the adapter and show or hide the add footer. A delete goes
 * through a confirmation dialog and deleteHandler, which on success requests the list again so the
 * view refreshes.
 */
package com.syvafen.wx.family.ui.pc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.logic.model.StuParentRela;
import com.syvafen.wx.family.logic.model.response.CommonResp;
import com.syvafen.wx.family.logic.model.response.ParentListResp;
import com.syvafen.wx.family.ui.BaseActivity;
import com.syvafen.wx.family.ui.pc.adapter.ParentInfoMaintenanceAdapter;
import com.syvafen.wx.family.util.CommonTitleUtil;
import com.syvafen.wx.family.util.HttpRequestUtil;
import com.syvafen.wx.family.util.LogX;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.SharedPreferencesUtil;
import com.syvafen.wx.family.widget.CommonDialog;
import com.syvafen.wx.family.widget.LoadDataLayout;
import com.syvafen.wx.family.widget.NetHandler;

import java.util.ArrayList;
import java.util.Map;

public class AccountInfoActivity extends BaseActivity {
	private static final String TAG = "===AccountInfoActivity===";

	private static final String CMD_GET_PARENT_LIST = "getParentList";
	private static final String CMD_DELETE_PARENT = "deleteParent";
	
	private LoadDataLayout loadingLayout;

	private ListView account_listview;
	private TextView account_main_name;
	private TextView account_main_hint;
	private View otherAccountView;

	private ArrayList<StuParentRela> list;
	private ParentInfoMaintenanceAdapter adapter;

	private View footView;
	private LogX log = LogX.getInstance();
	// 是否已经包含 footView
	private boolean hasFooter;
	
	private NetHandler requestHandler = new NetHandler(false) {
		@Override
		public void onResponse() {
			// Shows the no-content state of the load layout, while onSuccess sets the success
			// state itself.
			super.onResponse();
			
			loadingLayout.showLayoutByLoadDataState(LoadDataLayout.STATE_LOAD_DATA_NO_CONTENT);
		}

		@Override
		public void onSuccess(String errMsg, Message msg) {
			loadingLayout.showLayoutByLoadDataState(LoadDataLayout.STATE_LOAD_DATA_SUCCESS);
			if (msg.obj != null && msg.obj instanceof ParentListResp) {
				boolean hasMain = false;// 是否有主账号
				boolean isMain = false;//是否是主账号登陆

				ParentListResp resp = (ParentListResp) msg.obj;
				list = resp.getStuParentRelaList();

				StuParentRela main = null;
				// Every entry with isMain equal to 1 counts as the main parent. If several do, the
				// last one's name is shown and the last one is removed below, while isMain stays
				// true once any of them matches the saved phone.
				for (StuParentRela item : list) {
					if (item.getIsMain() == 1) {
						// 主账号
						hasMain = true;
						main = item;

						if (!isMain) {
							//判断是否是主账号登录
							isMain = SharedPreferencesUtil.getSharedPreferences(mContext, "telphone", "").equals(item.getParentPhone());
						}
						
						//设置主账号显示
						account_main_name.setText(item.getParentName());
					}
				}

				if (!hasMain) {
					account_main_name.setText("主账号不存在");
				}

				if (isMain) {
					// 主账号登录
					account_main_hint.setText(R.string.account_hint);
					otherAccountView.setVisibility(View.VISIBLE);
					if(main != null){
						// The main parent is already shown in the header, so it is taken out of
						// the response list, which is also the list the footer click counts.
						list.remove(main);
					}

					adapter.setList(list);
					//最多只能添加 5 个
					if(footView == null){
						footView = LayoutInflater.from(mContext).inflate(R.layout.account_list_footer, null);
						bindListener();
					}
					
					// hasFooter keeps the footer from being added or removed twice across reloads;
					// e.g. the main parent plus five others leaves five after removal, so the
					// footer is taken away.
					if (list.size() < 5) {
						if(hasFooter == false){
							account_listview.addFooterView(footView);
							hasFooter = true;
						}
					}else{
						if(hasFooter){
							account_listview.removeFooterView(footView);
							hasFooter = false;
						}
					}
				} else {
					// 附属账号
					account_main_hint.setText("如果您需要修改手机号，请联系主账号家长");
					otherAccountView.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onFailed(String errCode, String errMsg, Message msg) {
			showToast("拉取家长信息失败，请检查网络连接后再试");
		}
	};
	
	private NetHandler deleteHandler = new NetHandler(false) {
		@Override
		public void onSuccess(String errMsg, Message msg) {
			showToast("删除成功");
			// Reloads the list so the deleted parent disappears and the footer is rechecked.
			sendRequest();
		}

		@Override
		public void onFailed(String errCode, String errMsg, Message msg) {
			showToast("删除失败，请稍后再试");
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getActivityLayout());
		
		log.i(TAG, LoginUtil.getStudentId(mContext));

		// The list must exist before initViews, which hands it to the adapter as its initial empty
		// content.
		list = new ArrayList<StuParentRela>();
		
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requesting in onResume also refreshes the list on return from the add-parent screen.
		sendRequest();
	}

	@Override
	public int getActivityLayout() {
		return R.layout.wx_account_info_activity;
	}

	@Override
	public void initViews() {
		CommonTitleUtil.initCommonTitle(this, getResources().getString(R.string.ysh_my_account_info), null, false, true);
		loadingLayout = (LoadDataLayout) findViewById(R.id.account_layout_load_data);
		
		account_listview = (ListView) findViewById(R.id.list_account_info);
		View headerView = LayoutInflater.from(this).inflate(R.layout.accout_list_header, null);
		account_main_name = (TextView) headerView.findViewById(R.id.text_account_main);
		account_main_hint = (TextView) headerView.findViewById(R.id.text_account_hint);
		otherAccountView = headerView.findViewById(R.id.layout_other_accounts);
		otherAccountView.setVisibility(View.VISIBLE);

		account_listview.addHeaderView(headerView);

		adapter = new ParentInfoMaintenanceAdapter(mContext);
		adapter.setList(list);

		account_listview.setAdapter(adapter);
		loadingLayout.setMainLayout(account_listview);
		loadingLayout.setImageAndText(R.drawable.wx_notification_empty_icon, "加载账号信息失败...");
	}

	private void sendRequest(){
		// Posting to a new Handler runs the request on this thread's looper after the current
		// callback returns, not inside onResume.
		new Handler().post(new Runnable() {
			
			@Override
			public void run() {
				
				loadingLayout.showLayoutByLoadDataState(LoadDataLayout.STATE_LOAD_DATA);
				
				Map<String, String> reqMap = HttpRequestUtil.getCommonParams(CMD_GET_PARENT_LIST);
				reqMap.put("studentId", LoginUtil.getStudentId(mContext));

				HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", reqMap, ParentListResp.class, requestHandler);
				
			}
		});
	}
	
	@Override
	public void bindListener() {
		footView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// 点击添加新家长
				if (list.size() >= 5) {
					showToast("不能添加更多的家长信息");
					footView.setVisibility(View.GONE);
				} else {
					Intent intent = new Intent(mContext, AddParentActivity.class);
					startActivity(intent);
				}
			}
		});
		
		account_main_hint.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new CommonDialog(mContext, "是否拨打客服电话", getString(R.string.service_phone), "取消", "确定", new CommonDialog.OnButtonClickListener() {
					
					@Override
					public void onConfirmClick() {
						// 直接拨打客服电话
						Intent intent = new Intent();
						// The call action dials the service number straight after confirmation,
						// without opening the dialer first.
						intent.setAction("android.intent.action.CALL");
						intent.setData(Uri.parse("tel:" + getString(R.string.service_phone)));
						startActivity(intent);
					}

					@Override
					public void onCancelClick() {
						
					}
				}).showDialog();
			}
		});
	}

	/**
	 * Asks for confirmation showing the parent's name and appellation, then sends the delete
	 * command with the three ids as strings; deleteHandler receives the result.
	 */
	public void deleteParentItem(final StuParentRela item) {
		new CommonDialog(mContext, "是否删除家长", item.getParentName()+" ("+item.getAppellation()+")", "取消", "确定", new CommonDialog.OnButtonClickListener() {
			
			@Override
			public void onConfirmClick() {
				

				Map<String, String> reqMap =HttpRequestUtil. getCommonParams(CMD_DELETE_PARENT);
				reqMap.put("parentsStudentId", String.valueOf(item.getParentsStudentId()));
				reqMap.put("parentsId", String.valueOf(item.getParentsId()));
				reqMap.put("studentId", String.valueOf(item.getStudentId()));

				HttpRequestUtil.sendHttpPostCommonRequest(mContext, "service/action", reqMap, CommonResp.class, deleteHandler);
				
			}

			@Override
			public void onCancelClick() {
			}
		}).showDialog();
	}

}
