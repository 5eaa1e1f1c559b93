/*
 * Builds exam rows showing the exam name and its start date, and adds a semester header above the
 * first row of each run of consecutive items with the same semester. The header is hidden at the
 * start of each bind and shown again only when the item's semester differs from the previous
 * item's. Recycled rows therefore never keep a stale header. Rows reuse a holder stored in the
 * view's tag.
 */
package com.syvafen.wx.family.ui.grade.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.logic.model.ExamItem;
import com.syvafen.wx.family.ui.adapter.ListViewAdapter;
import com.syvafen.wx.family.util.DateTools;
import com.syvafen.wx.family.util.Util;
import com.syvafen.wx.family.widget.BaseViewHolder;

/***
 * 年度考试列表适配器
 * @ClassName: GradeExamListAdapter 
 *
 */
public class GradeExamListAdapter extends ListViewAdapter<ExamItem> {

	public GradeExamListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder = null;
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.grade_exam_list_item, null);
			
			mViewHolder.mSemesterText = (TextView) convertView.findViewById(R.id.grade_exam_item_semester);
			mViewHolder.mSemesterView = convertView.findViewById(R.id.grade_exam_item_semester_view);
			mViewHolder.mNameText = (TextView) convertView.findViewById(R.id.grade_exam_item_name);
			mViewHolder.mTimeText = (TextView) convertView.findViewById(R.id.grade_exam_item_time);
			
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();		
		}
		
		if(mList!=null){
			ExamItem mItem = mList.get(position);
			if(mItem!=null){
				// Hidden first because a recycled row may still show the header from its previous
				// position.
				mViewHolder.mSemesterView.setVisibility(View.GONE);
				String currSemester = mItem.semester;
				// Keeps its initial value for position 0 or a null previous item, so such a row
				// gets a header whenever its semester differs from that value.
				String lastSemester = "";
				if(position-1>=0&&mList.get(position-1)!=null){
					lastSemester = mList.get(position-1).semester;
				}
				// With semesters "1","1","2", headers appear on rows 0 and 2 only, since row 1
				// matches row 0.
				if(!currSemester.equals(lastSemester)){
					StringBuffer strBuff = new StringBuffer();
					// "1" is labelled 上学期 and any other value 下学期; both use the same "N-(N+1)学年 "
					// prefix built from the item's schoolYear.
					if("1".equals(mItem.semester)){
						strBuff.append(mItem.schoolYear).append("-").append(mItem.schoolYear + 1).append("学年 ");
						strBuff.append("上学期");
					}else{
						strBuff.append(mItem.schoolYear).append("-").append(mItem.schoolYear + 1).append("学年 ");
						strBuff.append("下学期");
					}
					mViewHolder.mSemesterText.setText(strBuff.toString());
					mViewHolder.mSemesterView.setVisibility(View.VISIBLE);
				}
				mViewHolder.mNameText.setText(Util.checkNull(mItem.examinationName));
				// startTime is passed to DateTools.parseTimeMillis2Str with the "yyyy-MM-dd"
				// pattern.
				mViewHolder.mTimeText.setText(DateTools.parseTimeMillis2Str(mItem.startTime, "yyyy-MM-dd"));
			}
		}
		
		return convertView;
	}
	
	
	private class ViewHolder extends BaseViewHolder{
		
		/**
		 * Holds the semester header; its visibility is reset on every bind.
		 */
		private View mSemesterView;
		private TextView mSemesterText;
		private TextView mNameText;
		private TextView mTimeText;
		
	}

}
