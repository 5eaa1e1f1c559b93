/*
 * Limits NotificationPagerAdapter to WorkPagerView pages and inherits its paging unchanged.
 */
package com.syvafen.wx.family.ui.message.adpter;

import com.syvafen.wx.family.ui.message.view.WorkPagerView;

import java.util.List;

/**
 * 作业详情页: pages over views built in advance, one per item.
 */
public class WorkPagerAdapter extends NotificationPagerAdapter {

	public WorkPagerAdapter(List<WorkPagerView> views) {
		super(views);
	}
}
