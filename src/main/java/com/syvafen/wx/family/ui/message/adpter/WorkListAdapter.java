/*
 * Binds each homework notice to a list row, reusing row views through a view holder kept in the
 * row's tag. Each row is shaded by its read flag and filled with title, sender, time and content
 * text, with voice or video markers appended. A day header appears only where the publish day
 * changes from the row above. The delete control opens a confirmation dialog, and confirming
 * passes the row position to the listener set through setMsgHandleListener.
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
import com.syvafen.wx.family.widget.BaseViewHolder;

import java.util.Calendar;
import java.util.Date;

/**
 * 作业列表适配器
 *
 */
public class WorkListAdapter extends ListViewAdapter<MsgContentItem> {
	/**
	 * Receives delete requests from confirmed dialogs; while it is null, confirming a delete does
	 * nothing.
	 */
	private MsgHandleListener handleListener;
	
	public WorkListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated and its child views are looked up once; a recycled row gets the
		// same holder back from its tag, so scrolling skips the lookups.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.work_list_item, null);
			holder.mDateView = convertView.findViewById(R.id.work_list_item_date_view);
			holder.mDateText = (TextView) convertView.findViewById(R.id.work_list_item_date_text);
			holder.mSubjectText = (TextView) convertView.findViewById(R.id.work_list_item_subject);
			holder.mTeacherText = (TextView) convertView.findViewById(R.id.work_list_item_teacher);
			holder.mTimeText = (TextView) convertView.findViewById(R.id.work_list_item_time);
			holder.mContentText = (TextView) convertView.findViewById(R.id.work_list_item_content);
			holder.mDeleteView = convertView.findViewById(R.id.work_delele);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		if(mList != null){
			MsgContentItem item = mList.get(position);
			if(item != null){
				
				// Unread rows use the darker grey and read rows the lighter one; any other isRead
				// value leaves whatever colour the recycled row last had.
				if("0".equals(item.isRead)){
					holder.mSubjectText.setTextColor(Color.parseColor("#454545"));
					holder.mContentText.setTextColor(Color.parseColor("#454545"));
				}else if("1".equals(item.isRead)){
					holder.mSubjectText.setTextColor(Color.parseColor("#979797"));
					holder.mContentText.setTextColor(Color.parseColor("#979797"));
				}
				
				MsgNoticeItem msg = item.notice;
				if(msg != null){
					// The header shows for the first row, or when this row's publish day differs
					// from the previous row's; e.g. two notices published on the same day put the
					// header only above the first. If the previous item or its notice is null, the
					// header is hidden.
					if(position == 0){
						holder.mDateView.setVisibility(View.VISIBLE);
					}else{
						if((mList.get(position - 1) != null) && (mList.get(position - 1).notice != null)){
							String timeStamp = DateTools.parseTimeMillis2Str(msg.publishTime, "yyyy-MM-dd");
							String oldTimeStamp = DateTools.parseTimeMillis2Str(mList.get(position - 1).notice.publishTime, "yyyy-MM-dd");
							if(timeStamp.equals(oldTimeStamp)){
								holder.mDateView.setVisibility(View.GONE);
							}else{
								holder.mDateView.setVisibility(View.VISIBLE);
							}
						}else{
							holder.mDateView.setVisibility(View.GONE);
						}
					}
					
					holder.mSubjectText.setText(Util.checkNull(msg.title));
					holder.mTeacherText.setText(Util.checkNull(msg.sendUser));
					holder.mTimeText.setText(DateTools.parseTimeMillis2Str(msg.publishTime, "yyyy-MM-dd HH:mm"));
					
					holder.mDateText.setText(getWeek(msg.publishTime) + "   " + DateTools.parseTimeMillis2Str(msg.publishTime, "yyyy-MM-dd"));
					
					String content = Util.fromHtml(msg.content);
					// A voice marker is appended when a voice URL is set or, failing that, when
					// the raw HTML content holds an audio tag, so it is added at most once; the
					// video check below works the same way.
					if(!TextUtils.isEmpty(msg.voiceUrl)){
						content += "[语音]";
					}else{
						if(!TextUtils.isEmpty(msg.content) && msg.content.contains("<audio")){
							content += "[语音]";
						}
					}
					
					if(!TextUtils.isEmpty(msg.videoUrl)){
						content += "[视频]";
					}else{
						if(!TextUtils.isEmpty(msg.content) && msg.content.contains("<video")){
							content += "[视频]";
						}
					}
					
					holder.mContentText.setText(content);
					
					// The position is stored on the delete view at every bind, so a recycled row
					// reports its current position rather than the one it was first built for.
					holder.mDeleteView.setTag(position);
					holder.mDeleteView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							CancelDialog dialog = new CancelDialog(mContext, "提示", "确认删除作业", new CancelDialog.OnConfirmClickListener() {
								@Override
								public void onConfirmClick() {
									try {
										// The position is read from the tag when the user
										// confirms, not when the dialog opens.
										int position = (Integer)v.getTag();
										if(handleListener != null){
											handleListener.delete(position, null);
										}
									} catch (Exception e) {
									}
								}
							});
							dialog.showDialog();
						}
					});
				}
			}
		}
		
		return convertView;
	}
	
	/**
	 * Turns a millisecond timestamp string into a Chinese weekday label in the device's default
	 * time zone; every DAY_OF_WEEK value has a branch, and a non-numeric string makes
	 * Long.parseLong throw NumberFormatException.
	 */
	private static String getWeek(String timeStamp){
		long time = Long.parseLong(timeStamp);  
        String week = null;
        Calendar cd = Calendar.getInstance();  
        cd.setTime(new Date(time));
        int dayOfWeek = cd.get(Calendar.DAY_OF_WEEK);
        if(dayOfWeek == Calendar.SUNDAY){
        	week = "周日";
        }else if(dayOfWeek == Calendar.MONDAY){
        	week = "周一";
        }else if(dayOfWeek == Calendar.TUESDAY){
        	week = "周二";
        }else if(dayOfWeek == Calendar.WEDNESDAY){
        	week = "周三";
        }else if(dayOfWeek == Calendar.THURSDAY){
        	week = "周四";
        }else if(dayOfWeek == Calendar.FRIDAY){
        	week = "周五";
        }else if(dayOfWeek == Calendar.SATURDAY){
        	week = "周六";
        }
        return week;  
	}
	
	private class ViewHolder extends BaseViewHolder{
		private View mDateView;
		private TextView mDateText;
		private TextView mSubjectText;
		private TextView mTeacherText;
		private TextView mTimeText;
		private TextView mContentText;
		private View mDeleteView;
	}

	public void setMsgHandleListener(MsgHandleListener handleListener) {
		this.handleListener = handleListener;
	}
}
