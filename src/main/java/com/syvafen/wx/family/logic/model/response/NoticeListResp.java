/*
 * Response wrapping a private list of NoticeMessageBean history entries, read by Gson from the key
 * historyNoticeList and reached through a getter and setter.
 */
package com.syvafen.wx.family.logic.model.response;

import com.syvafen.wx.family.logic.model.NoticeMessageBean;

import java.util.ArrayList;

public class NoticeListResp extends CommonResp
{
	private static final long serialVersionUID = 1L;
	private ArrayList<NoticeMessageBean> historyNoticeList;
	public ArrayList<NoticeMessageBean> getHistoryNoticeList()
	{
		return historyNoticeList;
	}
	public void setHistoryNoticeList( ArrayList<NoticeMessageBean> historyNoticeList )
	{
		this.historyNoticeList = historyNoticeList;
	}
}
