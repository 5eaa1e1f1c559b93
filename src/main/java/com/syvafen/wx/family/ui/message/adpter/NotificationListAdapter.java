/*
 * Binds notice messages into list rows and turns each row's delete button into a confirmed delete
 * request. getView reuses rows through a ViewHolder kept in the view tag. It reads
 * MsgContentItem.notice to fill title, sender, time and a text preview, and tints title and
 * preview by isRead. A confirmed delete is passed to the MsgHandleListener set through
 * setMsgHandleListener, together with the row's position.
 */
package com.syvafen.wx.family.ui.message.adpter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.logic.model.MsgContentItem;
import com.syvafen.wx.family.logic.model.MsgNoticeItem;
import com.syvafen.wx.family.ui.adapter.ListViewAdapter;
import com.syvafen.wx.family.ui.message.listener.MsgHandleListener;
import com.syvafen.wx.family.ui.message.view.CancelDialog;
import com.syvafen.wx.family.util.DateTools;
import com.syvafen.wx.family.util.Util;

/**
 * 通知列表适配器
 */
public class NotificationListAdapter extends ListViewAdapter<MsgContentItem> {
	/**
	 * May be null; delete clicks are then confirmed but do nothing.
	 */
	private MsgHandleListener handleListener;

	public NotificationListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated without a parent, so the list applies its own layout params to the row.
			convertView = mInflater.inflate(R.layout.wx_notification_list_item, null);
			holder.mTitleText = (TextView) convertView.findViewById(R.id.notification_item_title);
			holder.mTeacherText = (TextView) convertView.findViewById(R.id.notification_item_teacher);
			holder.mTimeText = (TextView) convertView.findViewById(R.id.notification_item_time);
			holder.mContentText = (TextView) convertView.findViewById(R.id.notification_item_content);
			holder.mDeleteView = convertView.findViewById(R.id.notification_item_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MsgContentItem item = mList.get(position);
		// Items whose isRead equals "0" get the darker #454545; any other value, null included,
		// gets the lighter #979797.
		int color = Color.parseColor("0".equals(item.isRead) ? "#454545" : "#979797");
		holder.mTitleText.setTextColor(color);
		holder.mContentText.setTextColor(color);
		// A missing notice is replaced by an empty MsgNoticeItem, so the lines below can read its
		// fields without null checks.
		MsgNoticeItem msg = item.notice == null ? new MsgNoticeItem() : item.notice;
		holder.mTitleText.setText(Util.checkNull(msg.title));
		holder.mTeacherText.setText(Util.checkNull(msg.sendUser));
		// An empty or null publishTime shows as blank rather than being parsed.
		holder.mTimeText.setText(TextUtils.isEmpty(msg.publishTime) ? ""
				: DateTools.parseTimeMillis2Str(msg.publishTime, "yyyy-MM-dd HH:mm"));
		String content = Util.fromHtml(msg.content);
		// The markers test the raw HTML, not the converted text, so an audio or video tag still
		// adds its marker after fromHtml has dropped the tag. Both markers can be added, giving
		// "...[语音][视频]".
		if (!TextUtils.isEmpty(msg.voiceUrl) || (msg.content != null && msg.content.contains("<audio"))) {
			content += "[语音]";
		}
		if (!TextUtils.isEmpty(msg.videoUrl) || (msg.content != null && msg.content.contains("<video"))) {
			content += "[视频]";
		}
		holder.mContentText.setText(content);
		// The position is stored at bind time and read back only on confirm, so a recycled row
		// always reports the item it currently shows. The listener set below replaces the one from
		// the row's previous binding.
		holder.mDeleteView.setTag(position);
		holder.mDeleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				new CancelDialog(mContext, "提示", "确认删除通知", new CancelDialog.OnConfirmClickListener() {
					@Override
					public void onConfirmClick() {
						if (handleListener != null) {
							handleListener.delete((Integer) v.getTag(), null);
						}
					}
				}).showDialog();
			}
		});
		return convertView;
	}

	private static class ViewHolder {
		private TextView mTitleText;
		private TextView mTeacherText;
		private TextView mTimeText;
		private TextView mContentText;
		private View mDeleteView;
	}

	public void setMsgHandleListener(MsgHandleListener handleListener) {
		this.handleListener = handleListener;
	}
}
