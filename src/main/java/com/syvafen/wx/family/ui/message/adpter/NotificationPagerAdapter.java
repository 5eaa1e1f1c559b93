/*
 * Pages through a list of views that were all built before the adapter was made. instantiateItem
 * adds the stored view to the pager and returns that same view as the page key, which is why
 * isViewFromObject compares identity. destroyItem only detaches a view and the list still holds
 * it, so the page can be added again later. A null list counts as zero pages.
 */
package com.syvafen.wx.family.ui.message.adpter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 通知详情页 (and, through WorkPagerAdapter, 作业详情页): pages over views built in advance, one per
 * item.
 */
public class NotificationPagerAdapter extends PagerAdapter {
	private List<? extends View> mViews;

	public NotificationPagerAdapter(List<? extends View> views) {
		mViews = views;
	}

	@Override
	public int getCount() {
		return mViews == null ? 0 : mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViews.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
