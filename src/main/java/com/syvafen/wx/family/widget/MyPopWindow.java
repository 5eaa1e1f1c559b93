/*
 * Popup window that lists PopuItem entries in a ListView and passes item taps to the caller's
 * listener. The constructor hands the layout id to BasePopWindow, then looks up the list and
 * bottom views in the base's view. It then binds the listeners and attaches an adapter over the
 * caller's list. Tapping the bottom area closes the popup.
 */
package com.syvafen.wx.family.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.logic.model.PopuItem;
import com.syvafen.wx.family.ui.adapter.MyPopWindowListAdapter;

import java.util.ArrayList;

public class MyPopWindow extends BasePopWindow {
	private ListView mListView;
	private View	 mBottomLayout;

	/**
	 * The constructor replaces this empty list with the caller's list, which initAdapter then
	 * gives to the adapter.
	 */
	private ArrayList<PopuItem>					 mList					= new ArrayList<PopuItem>();
	private AdapterView.OnItemClickListener		 itemClickListener;
	private MyPopWindowListAdapter	 myPopWindowListAdapter;

	
	public MyPopWindow(Context context,  int layoutId,
			AdapterView.OnItemClickListener itemClickListener,  ArrayList<PopuItem> list) {
		super(context, layoutId);
		this.itemClickListener = itemClickListener;
		this.mList = list;
		this.initPopupWindow();
		// initViews must run before bindLisener and initAdapter, because both use mListView and
		// mBottomLayout, which are looked up there.
		initViews();
		bindLisener();
		initAdapter();
	}

	
	private void initAdapter() {
		this.myPopWindowListAdapter = new MyPopWindowListAdapter(this.mContext);
		this.myPopWindowListAdapter.setList(this.mList);
		this.mListView.setAdapter(this.myPopWindowListAdapter);
		this.myPopWindowListAdapter.notifyDataSetChanged();
	}

	@Override
	public void initViews() {
		this.mListView = (ListView) this.view.findViewById(R.id.my_popwindow_listview);
		this.mBottomLayout = this.view.findViewById(R.id.my_popwindow_bottom_layout);
	}

	@Override
	public void bindLisener() {
		this.mListView.setOnItemClickListener(this.itemClickListener);
		// The bottom area serves as a close control that dismisses the popup.
		this.mBottomLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissWindow();
			}
		});
	}
}
