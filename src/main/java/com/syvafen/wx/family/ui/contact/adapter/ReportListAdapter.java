/*
 * Holds an array of report reasons and one selected index. setSelection redraws so that only the
 * chosen row shows its mark, and getSelectString reads the chosen text back.
 */
package com.syvafen.wx.family.ui.contact.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvafen.wx.family.R;

/**
 * 举报原因列表，单选；没有选中时 getSelectString 返回 null
 */
public class ReportListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private String[] mList;
	/**
	 * -1 means nothing is selected.
	 */
	private int mSelection = -1;

	public ReportListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setList(String[] list) {
		mList = list;
		notifyDataSetChanged();
	}

	public void setSelection(int position) {
		mSelection = position;
		notifyDataSetChanged();
	}

	public String getSelectString() {
		// An out-of-range index also gives null, so with two reasons a selection of 2 returns
		// null. setList keeps the old index, so it may point into the new array.
		return mSelection >= 0 && mSelection < getCount() ? mList[mSelection] : null;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.length;
	}

	@Override
	public String getItem(int position) {
		return mList[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.wx_contact_report_list_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.contact_report_item_text)).setText(mList[position]);
		convertView.findViewById(R.id.contact_report_item_image).setVisibility(
				position == mSelection ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
