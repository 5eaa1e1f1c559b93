/*
 * Extends SwipeRefreshListView only so that ending a load also ends any running header refresh.
 * Both constructors simply pass through to the parent.
 */
package com.syvafen.wx.family.ui.message.view;

import android.content.Context;
import android.util.AttributeSet;

import com.syvafen.wx.family.widget.swipe.SwipeRefreshListView;

/**
 * Conversation list: pulling the header down loads older entries (onRefresh). Ending a load
 * with stopLoadMore also closes a running header refresh.
 */
public class ChatListView extends SwipeRefreshListView {

	public ChatListView(Context context) {
		super(context);
	}

	public ChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void stopLoadMore() {
		super.stopLoadMore();
		// Without this, a refresh started by the header would keep spinning after the older
		// entries have loaded.
		stopRefresh();
	}
}
