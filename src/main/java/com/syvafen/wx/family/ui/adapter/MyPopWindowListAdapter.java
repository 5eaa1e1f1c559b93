/*
 * Shows each PopuItem's name as one text row and reuses the rows the ListView hands back.
 */
package com.syvafen.wx.family.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.logic.model.PopuItem;

/**
 * Rows of MyPopWindow: one name per item.
 */
public class MyPopWindowListAdapter extends ListViewAdapter<PopuItem> {

	public MyPopWindowListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated against parent for its layout params but not attached, because the ListView
			// attaches the row itself.
			convertView = mInflater.inflate(R.layout.ysh_my_popwindow_list_item, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(R.id.my_popwindow_list_item_name_textview);
		name.setText(getItem(position).name);
		return convertView;
	}
}
