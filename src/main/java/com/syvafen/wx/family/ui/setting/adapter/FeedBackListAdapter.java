/*
 * Binds feedback entries to list rows, where each row can show a reply block, a user block, both
 * or neither, depending on which content strings are non-empty. getView inflates a row once and
 * caches its child views in a ViewHolder stored as the view's tag. When a row is reused, getView
 * takes the holder back from the tag and refills it from the base adapter's mList at the given
 * position.
 */
package com.syvafen.wx.family.ui.setting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.logic.model.FeedBackItem;
import com.syvafen.wx.family.ui.adapter.ListViewAdapter;
import com.syvafen.wx.family.util.DateTools;
import com.syvafen.wx.family.util.Util;
import com.syvafen.wx.family.widget.BaseViewHolder;

/**
 * 功能描述：问题反馈 适配器
 */
public class FeedBackListAdapter extends ListViewAdapter<FeedBackItem>{

	public FeedBackListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A non-null convertView is a recycled row that already carries its holder, so the costly
		// inflate and findViewById calls run only for new rows.
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.wx_feedback_list_item, null);
			
			holder.mSystemLayout = convertView.findViewById(R.id.feedback_list_item_system_layout);
			holder.mSystemContentText = (TextView) convertView.findViewById(R.id.feedback_list_item_system_content);
			holder.mSystemNameText = (TextView) convertView.findViewById(R.id.feedback_list_item_system_name);
			holder.mSystemTimeText = (TextView) convertView.findViewById(R.id.feedback_list_item_system_time);
			
			holder.mUserLayout = convertView.findViewById(R.id.feedback_list_item_user_layout);
			holder.mUserContentText = (TextView) convertView.findViewById(R.id.feedback_list_item_user_content);
			holder.mUserNameText = (TextView) convertView.findViewById(R.id.feedback_list_item_user_name);
			holder.mUserTimeText = (TextView) convertView.findViewById(R.id.feedback_list_item_user_time);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		if(mList != null){
			FeedBackItem item = mList.get(position);
			// Both blocks are hidden first because a recycled row may still show blocks from its
			// previous item; for example, a row that showed a reply would keep showing it for an
			// item whose replyContent is empty.
			holder.mSystemLayout.setVisibility(View.GONE);
			holder.mUserLayout.setVisibility(View.GONE);
			
			
			if(item != null){
				// Each block is shown only when its content is non-empty, and its time is
				// formatted from milliseconds with the pattern "yyyy-MM-dd HH:mm".
				if(!TextUtils.isEmpty(item.replyContent)){
					holder.mSystemLayout.setVisibility(View.VISIBLE);
					holder.mSystemContentText.setText(Util.checkNull(item.replyContent));
					holder.mSystemNameText.setText(Util.checkNull(item.replyName));
					holder.mSystemTimeText.setText(DateTools.parseTimeMillis2Str(item.replyTime,"yyyy-MM-dd HH:mm"));
				}
				if(!TextUtils.isEmpty(item.content)){
					holder.mUserLayout.setVisibility(View.VISIBLE);
					holder.mUserContentText.setText(Util.checkNull(item.content));
					holder.mUserNameText.setText(Util.checkNull(item.createName));
					holder.mUserTimeText.setText(DateTools.parseTimeMillis2Str(item.createTime,"yyyy-MM-dd HH:mm"));
				}
			}
			
		}
		return convertView;
	}

	/**
	 * Holds the row's child views, so one set belongs to each inflated row for as long as that row
	 * is recycled.
	 */
	private class ViewHolder extends BaseViewHolder{
		/**
		 * 系统回复相关
		 */
		private View mSystemLayout;
		private TextView mSystemContentText;
		private TextView mSystemNameText;
		private TextView mSystemTimeText;
		/**
		 * 用户回复相关
		 */
		private View mUserLayout;
		private TextView mUserContentText;
		private TextView mUserNameText;
		private TextView mUserTimeText;
	}

}
