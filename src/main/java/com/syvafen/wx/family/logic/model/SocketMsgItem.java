/*
 * Bundles a message's sender, receiver, content and send time with function, group, session and
 * password fields and an unread count.
 */
package com.syvafen.wx.family.logic.model;

import java.io.Serializable;

public class SocketMsgItem implements Serializable{
	private static final long serialVersionUID = 9213922924816078264L;

	/**
	 * Ids and times here are strings; only msgCount is numeric.
	 */
	public String msgid;
    public String from;
    public String to;
    public String content;
    public String sendtime;
    public String title;
    public String funcid;
    public String studentId;
    // 1是学生 2是老师
    public String code;
    //群id
    public String groupId;
    public String sessionId;
    public String pwd;
    /**
	 * 未读消息数
	 */
	public int msgCount;
	/**
	 * 默认为1
	 */
	public String chatStatus;
	
}
