/*
 * Response with three MessageItem lists and a total that is kept as a string.
 */
package com.syvafen.wx.family.logic.model.response;

import com.google.gson.annotations.SerializedName;
import com.syvafen.wx.family.logic.model.MessageItem;

import java.util.ArrayList;

/**
 * <p> Title: MessageListResp.java </p>
 * 
 */
public class MessageListResp extends CommonResp
{
	private static final long	serialVersionUID	= -3031947761409413359L;

	/**
	 * JSON keys differ from field names here: noticeList fills sysMsgList and pushNotices fills
	 * schoolMsgList, while classMsgList keeps its own name.
	 */
	@SerializedName("noticeList")
	public ArrayList<MessageItem>	sysMsgList;

	@SerializedName("pushNotices")
	public ArrayList<MessageItem>	schoolMsgList;

	@SerializedName("classMsgList")
	public ArrayList<MessageItem>	classMsgList;

	/**
	 * Held as text, so it must be parsed before any numeric use.
	 */
	public String				total;

}
