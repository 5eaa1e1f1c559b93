/*
 * Extends NoticeListResp so that callers never receive a null history list.
 */
package com.syvafen.wx.family.logic.model.response;

import com.syvafen.wx.family.logic.model.NoticeMessageBean;

import java.util.ArrayList;

/**
 * getNoticeHistoryList 等的应答；没有 historyNoticeList 时为空表。
 */
public class NotificationListResp extends NoticeListResp {
	private static final long serialVersionUID = 1L;

	@Override
	public ArrayList<NoticeMessageBean> getHistoryNoticeList() {
		// With no list in the response, a new empty list is returned on each call; it is not
		// stored back.
		ArrayList<NoticeMessageBean> list = super.getHistoryNoticeList();
		return list == null ? new ArrayList<NoticeMessageBean>() : list;
	}
}
