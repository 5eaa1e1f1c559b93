/*
 * Response holding up to three MessageItem values, one for each message category.
 */
package com.syvafen.wx.family.logic.model.response;

import com.google.gson.annotations.SerializedName;
import com.syvafen.wx.family.logic.model.MessageItem;

/**
 * <p> Title: MessageInfoResp.java </p>
 * 
 */
public class MessageInfoResp extends CommonResp
{
	private static final long	serialVersionUID	= 1063665129071726552L;

	/**
	 * Gson reads sysNotice into this field and pushNotice into schoolMsgItem, while classMsgItem
	 * uses its own name as the key.
	 */
	@SerializedName("sysNotice")
	public MessageItem			sysMsgItem;

	@SerializedName("pushNotice")
	public MessageItem			schoolMsgItem;

	public MessageItem			classMsgItem;
}
