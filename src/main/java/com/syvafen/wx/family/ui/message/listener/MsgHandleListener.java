package com.syvafen.wx.family.ui.message.listener;

/**
 * 聊天消息具体操作的接口类
 *
 */
public interface MsgHandleListener {
	/**
	 * 重发
	 * */
	public void resend(int position);
	
	/**
	 * 删除
	 * */
	public void delete(int position, Object object);
}
