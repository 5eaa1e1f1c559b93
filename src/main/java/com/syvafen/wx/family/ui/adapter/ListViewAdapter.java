/*
 * Base for list adapters whose subclasses supply only getView. Rows are read straight from mList,
 * and mListView is stored for subclasses to use.
 */
package com.syvafen.wx.family.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Adapter over a list that callers own: setList keeps the reference they pass.
 */
public abstract class ListViewAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected LayoutInflater mInflater;
	protected ArrayList<T> mList;
	protected ListView mListView;

	public ListViewAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	public void setList(ArrayList<T> list) {
		mList = list;
		notifyDataSetChanged();
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}

	@Override
	public int getCount() {
		// A list that was never set gives zero rows.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes whenever rows move.
		return position;
	}
}
