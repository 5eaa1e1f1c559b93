/*
 * Turns a stored notice-history entry into the same MsgContentItem shape that live pushes produce.
 * It parses the JSON content and then copies the entry's own id, time, student and read fields
 * onto the result.
 */
package com.syvafen.wx.family.logic.model;

import com.google.gson.Gson;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.Util;

import java.io.Serializable;

/**
 * 历史通知（getNoticeHistoryList 的一项），与推送消息同形：content 是 MsgContentItem 的 JSON。
 */
public class NoticeMessageBean implements Serializable {
	private static final long serialVersionUID = 1L;

	public String msgid;
	/** 毫秒串，也是分页游标 */
	public String sendtime;
	public String studentId;
	public String content;
	public String isRead;

	/**
	 * 解析 content，并按推送入库的规则补全（cmd 加学生或用户后缀，与 mina Queue 相同）。
	 */
	public MsgContentItem getContent() {
		MsgContentItem item = new Gson().fromJson(content, MsgContentItem.class);
		// Gson returns null for null content, and that case becomes an empty item.
		if (item == null) {
			item = new MsgContentItem();
		}
		String cmd = item.cmd;
		// For user id 42, "pregistMsg" becomes "pregistMsg42". The class, homework, personal and
		// school kinds get the studentId suffix only when notice is present.
		if ("pregistMsg".equals(cmd)) {
			item.cmd = cmd + LoginUtil.getUserId(WXApplication.getInstance());
		} else if (("classMsg".equals(cmd) || "homeworkMsg".equals(cmd) || "classPersonalMsg".equals(cmd)
				|| "schoolMsg".equals(cmd)) && item.notice != null) {
			item.cmd = cmd + Util.checkNull(studentId);
		}
		if (studentId != null) {
			item.studentId = studentId;
		}
		item.primaryKey = msgid;
		item.sendtime = sendtime;
		// A missing isRead counts as "0".
		item.isRead = isRead == null ? "0" : isRead;
		return item;
	}
}
