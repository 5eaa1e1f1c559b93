/*
 * Timer task that re-reads one chat message from the database by its id. If the stored status is
 * "0", it writes "2" to both the database and the in-memory item; if the status is already "2",
 * only the item is updated. In both cases the item is sent to the handler, while any other status
 * or a missing row sends nothing.
 */
package com.syvafen.wx.family.ui.message.task;

import android.os.Handler;
import android.os.Message;

import com.syvafen.wx.family.logic.model.MessageItem;
import com.syvafen.wx.family.service.database.ChatMessageDBHelper;

import java.util.TimerTask;

/**
 * 消息发送，超时时间的轮询任务
 */
public class ChatTimerTask extends TimerTask{
	private ChatMessageDBHelper dbHelper;
	private MessageItem item;
	private Handler handler;
	
	public ChatTimerTask(ChatMessageDBHelper dbHelper, MessageItem item, Handler handler){
		this.item = item;
		this.dbHelper = dbHelper;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		if(item != null && dbHelper != null){
			MessageItem msgItem = dbHelper.getMessageByMsgId(item.messageId);
			if(msgItem != null){
				Message message = new Message();
				message.obj = item;
				if("0".equals(msgItem.status)){
					dbHelper.updateMsgStatus("2", item.messageId);
					item.status = "2";
					if(handler != null){
						handler.sendMessage(message);
					}
				}else if("2".equals(msgItem.status)){
					item.status = "2";
					if(handler != null){
						handler.sendMessage(message);
					}
				}
			}
		}
	}

}
