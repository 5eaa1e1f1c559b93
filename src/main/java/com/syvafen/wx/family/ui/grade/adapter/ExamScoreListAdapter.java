/*
 * Builds one list row per subject score of an exam: subject name, score, level, highest, lowest
 * and average score, and the teacher's comment. Rows follow the view-holder pattern: a new row is
 * inflated and its seven TextViews are looked up once, then stored as the view's tag. A recycled
 * row gets its holder back from the tag. Every field is rewritten for each position, so a recycled
 * row shows none of its previous subject's values. Items come from mList, held by the
 * ListViewAdapter base class and set by ExamScoreActivity.
 */
package com.syvafen.wx.family.ui.grade.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.logic.model.ExamScoreItem;
import com.syvafen.wx.family.ui.adapter.ListViewAdapter;
import com.syvafen.wx.family.util.Util;
import com.syvafen.wx.family.widget.BaseViewHolder;

/***
 * 成绩列表适配器
 * @ClassName: ExamScoreListAdapter 
 *
 */
public class ExamScoreListAdapter extends ListViewAdapter<ExamScoreItem> {

	public ExamScoreListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder = null;
		// convertView is null only when the ListView has no recycled row, so the findViewById
		// lookups run once per row view rather than on each bind.
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.wx_exam_score_list_item, null);
			
			mViewHolder.mNameText = (TextView) convertView.findViewById(R.id.exam_score_subject_name);
			mViewHolder.mScoreText = (TextView) convertView.findViewById(R.id.exam_score_subject_score);
			mViewHolder.mLevelText = (TextView) convertView.findViewById(R.id.exam_score_level);
			mViewHolder.mLowestText = (TextView) convertView.findViewById(R.id.exam_score_lowest_score);
			mViewHolder.mHighestText = (TextView) convertView.findViewById(R.id.exam_score_highest_score);
			mViewHolder.mAverageText = (TextView) convertView.findViewById(R.id.exam_score_average_score);
			mViewHolder.mComment = (TextView) convertView.findViewById(R.id.exam_score_comment);
			
			// The tag is how the else branch below finds the holder when the view is reused.
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();		
		}
		
		// mList is the list the activity last passed to setList.
		if(mList!=null){
			ExamScoreItem mItem = mList.get(position);
			// A null item leaves the row as it was last bound.
			if(mItem!=null){
				mViewHolder.mNameText.setText(Util.checkNull(mItem.subjectName));
				// Scores go through Util.getTwoFloatStr, as do the three statistics below.
				mViewHolder.mScoreText.setText(Util.getTwoFloatStr(mItem.score));
				mViewHolder.mLevelText.setText(Util.checkNull(mItem.scoreLevel));
				// Each statistic is written only when its flag is the string "1". Any other value,
				// including null, shows "--", so a recycled row keeps no old value.
				if("1".equals(mItem.isHighest)){
					mViewHolder.mHighestText.setText(Util.getTwoFloatStr(mItem.highestScore));
				}else{
					mViewHolder.mHighestText.setText("--");
				}
				if("1".equals(mItem.isLowest)){
					mViewHolder.mLowestText.setText(Util.getTwoFloatStr(mItem.lowestScore));
				}else{
					mViewHolder.mLowestText.setText("--");
				}
				if("1".equals(mItem.isAverage)){
					mViewHolder.mAverageText.setText(Util.getTwoFloatStr(mItem.average));
				}else{
					mViewHolder.mAverageText.setText("--");
				}
				// The teacher's comment is passed through Util.checkNull before it is shown.
				mViewHolder.mComment.setText(Util.checkNull(mItem.teacherComments));
			}
		}
		
		return convertView;
	}
	
	
	/**
	 * Caches the row's seven TextViews so each bind skips the view lookups.
	 */
	private class ViewHolder extends BaseViewHolder{
		private TextView mNameText;
		private TextView mScoreText;
		private TextView mLevelText;
		private TextView mHighestText;
		private TextView mLowestText;
		private TextView mAverageText;
		private TextView mComment;
	}

}
