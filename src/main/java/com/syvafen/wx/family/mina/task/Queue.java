/*
 * Runs one consumer thread that takes JSON strings queued with putEvent, parses each into a
 * SocketMsgItem and hands it to the notice or chat handler. Notices are stored in the notification
 * table and flagged in the read-status table. Chat messages go to the chat table and, when newer
 * than the last one seen for their key, to the session table. Each handler then broadcasts within
 * this app's package: a show-notification intent when Util.isBackground is true, or otherwise an
 * in-app update or ring/vibrate intent. The producer and the consumer share queueData under this
 * object's monitor, and destroy ends the loop and drops the queue.
 */
package com.syvafen.wx.family.mina.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.model.ContactItem;
import com.syvafen.wx.family.logic.model.MessageItem;
import com.syvafen.wx.family.logic.model.MsgContentItem;
import com.syvafen.wx.family.logic.model.MsgNoticeItem;
import com.syvafen.wx.family.logic.model.SocketMsgItem;
import com.syvafen.wx.family.mina.MinaManager;
import com.syvafen.wx.family.mina.listener.ServiceReceiver;
import com.syvafen.wx.family.service.database.ChatMessageDBHelper;
import com.syvafen.wx.family.service.database.ContactsDBHelper;
import com.syvafen.wx.family.service.database.NotificationMsgDBHelper;
import com.syvafen.wx.family.service.database.NotificationReadStatusDBHelper;
import com.syvafen.wx.family.service.database.SessionMessageDBHelper;
import com.syvafen.wx.family.util.LogX;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.SharedPreferencesUtil;
import com.syvafen.wx.family.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Queue implements Runnable {
	private static final String TAG = "===Queue===";
	private Context mContext;
	/**
	 * Loop flag for run(); the constructor sets it true and only destroy sets it false.
	 */
	private boolean run;
	/**
	 * Pending events in arrival order, guarded by this object's monitor; null once destroy has
	 * run.
	 */
	private Vector<Object> queueData = null;
	private NotificationMsgDBHelper mDbHelper;
	private ContactsDBHelper mContactsDBHelper;
	private ChatMessageDBHelper mChatDbHelper;
	private SessionMessageDBHelper mSessionDbHelper;
	/**
	 * Contacts are read once, when the helpers are created; later contact changes are seen only
	 * through the database fallback in handleIMMessage.
	 */
	private Map<String,ContactItem> mContactMap;
	private NotificationReadStatusDBHelper mStatusDBHelper;
	/**
	 * Latest private message per key of socket sender, underscore and inner sender, so a session
	 * row is written only for a newer message.
	 */
	private Map<String,MessageItem> imMap =new HashMap<String,MessageItem>();
	/**
	 * Latest group message per group id, used the same way for group session rows.
	 */
	private Map<String,MessageItem> imgMap =new HashMap<String,MessageItem>();
	/**
	 * 添加事件
	 */
	public synchronized void putEvent(Object ev) {
		if (queueData != null) {
			// Events are appended at the tail and getEvent removes index 0, so they are handled
			// first in, first out; notify wakes a consumer blocked in waitThread.
			queueData.addElement(ev);
			notify();
		}
	}

	/**
	 * 取出事件
	 */
	private synchronized Object getEvent() {
		Object ev = null;
		try {
			if (queueData != null) {
				// On an empty vector remove(0) throws ArrayIndexOutOfBoundsException, which is
				// caught below, and ev then stays null.
				ev = queueData.remove(0);
			} else {
				// A null queue means destroy has run. The thread returns null without waiting.
				waitThread();
			}
		} catch (ArrayIndexOutOfBoundsException aEx) {
			LogX.getInstance().e(TAG, aEx.getMessage());
			waitThread();
		}
		return ev;
	}

	private synchronized void waitThread() {
		try {
			// wait() releases this monitor until putEvent or destroy calls notify. The queue and run
			// are checked again under this monitor, so an event or destroy that came after the
			// caller's check is not missed. An interrupt is logged and the method returns.
			if (run && queueData != null && queueData.isEmpty()) {
				wait();
			}
		} catch (Exception ex) {
			LogX.getInstance().e(TAG, ex.getMessage());
		}
	}

	/**
	 * Starts in the running state with an empty queue; every handler later uses the context for
	 * preferences, database helpers and broadcasts.
	 */
	public Queue(Context cont) {
		run = true;
		queueData = new Vector<Object>();
		mContext = cont;
	}

	@Override
	public void run() {
		while (run) {
			// The size check happens outside the monitor. getEvent can therefore still find the
			// queue empty and return null, which processEvent ignores. The queue is read once, as
			// destroy may clear it between the two checks.
			Vector<Object> queue = queueData;
			if (queue != null && queue.size() != 0) {
				// The helpers are created once, on the first event, for the user id LoginUtil
				// returns at that moment, so a thread that never receives an event opens no
				// database.
				if (mDbHelper == null) {
					String userId = LoginUtil.getUserId(mContext);
					mDbHelper = new NotificationMsgDBHelper(mContext, userId);
					mChatDbHelper = new ChatMessageDBHelper(mContext, userId);
					mSessionDbHelper= new SessionMessageDBHelper(mContext,userId);
					mContactsDBHelper =new ContactsDBHelper(mContext, userId);
					mStatusDBHelper = new NotificationReadStatusDBHelper(mContext, userId);
					mContactMap =mContactsDBHelper.queryAllContactMap();
				}
				Object obj = getEvent();
				processEvent(obj);
			} else {
				waitThread();
			}
		}
	}

	private void processEvent(Object obj) {
		try {
			if (obj != null) {
				// Each event must be a JSON string; another type fails the cast and, like
				// malformed JSON, is caught and logged, so one bad event does not stop the loop.
				String content = (String) obj;
				SocketMsgItem msgItem = new Gson().fromJson(content, SocketMsgItem.class);
				if (msgItem != null) {
					// funcid picks the handler: "biz" for notices, "im" or "img" for chat; any
					// other value is dropped.
					if ("biz".equals(msgItem.funcid)) {
					    handleBizMessage(msgItem);
					} else if ("im".equals(msgItem.funcid) || "img".equals(msgItem.funcid)) {
						handleIMMessage(msgItem);
					}
				}
			}
			// Offline messages are requested only when the queue is empty and pushedCount is exactly 30.
			// pushedCount is then reset to 0.
			if (queueData != null && queueData.size() == 0 && MinaManager.pushedCount == 30) {
				WXApplication.getInstance().sendOfflineMessage();// 收取离线消息
				MinaManager.pushedCount = 0;
			}
		} catch (Exception ex) {
			LogX.getInstance().e(TAG, ex.getMessage());
		}
	}

	public synchronized void destroy() {
		// With queueData null, putEvent ignores new events and waitThread returns at once; notify
		// wakes a consumer already in wait so it sees run is false and leaves the loop.
		run = false;
		queueData = null;
		mDbHelper=null;
		mChatDbHelper=null;
		mSessionDbHelper=null;
		mContactsDBHelper=null;
		mStatusDBHelper=null;
		notify();
	}

	/**
	 * 消息处理方式
	 */
	private void handleBizMessage(SocketMsgItem msgItem) {
	    // Empty content is ignored, and contactChangeMsg returns before anything is stored or
	    // broadcast.
	    if(!TextUtils.isEmpty(msgItem.content)) {
            String content = msgItem.content;
            MsgContentItem contentItem = new Gson().fromJson(content, MsgContentItem.class);
            if (contentItem != null) {
                if("contactChangeMsg".equals(contentItem.cmd)) {
                    return;
                }

                // statusKey names the read-status row to flag; it stays null for commands not
                // matched below, and then no status row is written.
                String statusKey = null;
                if ("sysMsg".equals(contentItem.cmd)) {
                    statusKey = "sysMsg";
                }
                if ("pregistMsg".equals(contentItem.cmd)) {
                    statusKey = "schoolMsg";
                    // The content is parsed again so the stored row gets the user-id suffix on
                    // cmd, while contentItem keeps the plain cmd for the checks and broadcast
                    // below.
                    MsgContentItem notificationItem = new Gson().fromJson(content, MsgContentItem.class);
                    notificationItem.cmd = notificationItem.cmd + LoginUtil.getUserId(mContext);
                    notificationItem.studentId = msgItem.studentId;
                    if (mDbHelper != null) {
                        notificationItem.primaryKey = msgItem.msgid;
                        notificationItem.sendtime = msgItem.sendtime;
                        notificationItem.isRead = "0";
                        mDbHelper.insert(notificationItem);
                    }
                }

                if ("classMsg".equals(contentItem.cmd) || "homeworkMsg".equals(contentItem.cmd) || "classPersonalMsg".equals(contentItem.cmd)
                        || "schoolMsg".equals(contentItem.cmd)) { //需要带身份的消息
                    // A separate copy is stored so its cmd can carry the student suffix while
                    // contentItem.cmd stays plain; for example a homeworkMsg for student S1 is
                    // stored with cmd homeworkMsg plus Util.checkNull("S1"), and statusKey gets
                    // the same suffix.
                    MsgContentItem notificationItem = new Gson().fromJson(content, MsgContentItem.class);
                    MsgNoticeItem noticeItem = contentItem.notice;
                    // Without a notice the copy keeps the plain cmd and statusKey stays null, so
                    // no status row is written.
                    if (noticeItem != null) {
                        notificationItem.cmd = notificationItem.cmd + Util.checkNull(msgItem.studentId);
                        // Class, class personal and school messages share the schoolMsg status
                        // prefix; only homeworkMsg has its own.
                        if ("classMsg".equals(contentItem.cmd) || "classPersonalMsg".equals(contentItem.cmd)
                                || "schoolMsg".equals(contentItem.cmd)) {
                            statusKey = "schoolMsg" + Util.checkNull(msgItem.studentId);
                        } else {
                            statusKey = "homeworkMsg" + Util.checkNull(msgItem.studentId);
                        }
                    }
                    if (mDbHelper != null) {
                        notificationItem.primaryKey = msgItem.msgid;
                        notificationItem.sendtime = msgItem.sendtime;
                        notificationItem.isRead = "0";
                        mDbHelper.insert(notificationItem);
                    }
                } else {
                    // Other commands, sysMsg among them, are stored as parsed, with the socket
                    // msgid as row key and isRead starting at "0".
                    if (mDbHelper != null) {
                        contentItem.primaryKey = msgItem.msgid;
                        contentItem.sendtime = msgItem.sendtime;
                        contentItem.isRead = "0";
                        mDbHelper.insert(contentItem);
                    }
                }

                if (!TextUtils.isEmpty(statusKey)) {
                    mStatusDBHelper.insert(statusKey, "0");
                }

                // This refresh broadcast goes out for every notice handled here, whether or not
                // the app is in the background.
                Intent i = new Intent("wx_family_notification_msg");
                // 发送广播
                if (mContext != null) {
                    sendAppBroadcast(i);
                }
                Intent intent = new Intent("wx_family_action_show_notification");
                // In the background a system notification is requested; in the foreground only the
                // ring/vibrate broadcast is sent.
                if (Util.isBackground(mContext)) {
                    if (contentItem.notice != null) {
                        // Media markers are appended: if fromHtml gives "Hi" and both voice and
                        // video URLs are set, the content becomes "Hi[语音][视频]".
                        String con = Util.fromHtml(contentItem.notice.content);
                        if (!TextUtils.isEmpty(contentItem.notice.voiceUrl)) {
                            con += "[语音]";
                        }
                        if (!TextUtils.isEmpty(contentItem.notice.videoUrl)) {
                            con += "[视频]";
                        }
                        intent.putExtra("notification_content", con);
                    }
                    // cmd here is the plain command, without the suffix used in storage.
                    intent.putExtra("cmd", contentItem.cmd);
                    intent.putExtra("studentId", msgItem.studentId);
                    if (mContext != null) {
                        sendAppBroadcast(intent);
                    }
                } else {
                    sendAppBroadcast(new Intent(ServiceReceiver.RING_VIBRATE_ACTION));
                }
            }
        }
	}

	private void handleIMMessage(SocketMsgItem msgItem) {
	    // Needs content and a sender, and skips a message whose sender equals its recipient.
	    if(!TextUtils.isEmpty(msgItem.content) && !TextUtils.isEmpty(msgItem.from)
	            && !msgItem.from.equals(msgItem.to)) {
            String content = msgItem.content;
            MessageItem messageItem = new Gson().fromJson(content, MessageItem.class);
            if (messageItem != null) {
                // A miss in the cached map, or a contact with no name, falls back to a database
                // query, which may still return null.
                ContactItem item =mContactMap.get(msgItem.from+"_"+Util.checkNull(messageItem.from));
                if(item==null|| TextUtils.isEmpty(item.name)) {
                    item = mContactsDBHelper.queryContactById(msgItem.from,Util.checkNull(messageItem.from));
                }
                // role is "1" when the inner sender is empty and "2" otherwise.
                if(TextUtils.isEmpty(messageItem.from)) {
                    messageItem.role ="1";
                }else {
                    messageItem.role ="2";
                }
                if (item!=null) {
                    messageItem.userName =item.name;
                    messageItem.userAppellation =item.appellation;
                    // Contacts with role "2" use parentPath as the avatar; all others use
                    // portraitPath.
                    if("2".equals(item.role)) {
                    	messageItem.userHeader =item.parentPath;
                    }else {
                    	messageItem.userHeader =item.portraitPath;
                    }
                }
                messageItem.isRead = "0";
                messageItem.isFrom = "0";
                messageItem.userId=msgItem.from;
                messageItem.recTime=msgItem.sendtime;
                // Every message reaches the chat table before the session checks, so one that does
                // not update its session is still stored.
                mChatDbHelper.insert(messageItem);
                if("im".equals(msgItem.funcid)) {
                    MessageItem oldItem =imMap.get(msgItem.from+"_"+messageItem.from);
                    if(oldItem!=null) {
                        // timeDifference(old, new) is negative only when the new recTime is
                        // larger: old "1000" and new "1500" give -500, so the session updates;
                        // equal times give 0 and leave it. The first message for a key always
                        // writes.
                        if(timeDifference(oldItem.recTime, messageItem.recTime)<0) {
                            imMap.put(msgItem.from+"_"+messageItem.from, messageItem);
                            mSessionDbHelper.insert(messageItem);
                        }
                    }else {
                        imMap.put(msgItem.from+"_"+messageItem.from, messageItem);
                        mSessionDbHelper.insert(messageItem);
                    }
                }else {
                    // Group sessions are keyed by groupId alone and written through
                    // insertGroupSession.
                    MessageItem oldItem =imgMap.get(messageItem.groupId);
                    if(oldItem!=null) {
                        if(timeDifference(oldItem.recTime, messageItem.recTime)<0) {
                            imgMap.put(messageItem.groupId, messageItem);
                            mSessionDbHelper.insertGroupSession(messageItem);
                        }
                    }else {
                        imgMap.put(messageItem.groupId, messageItem);
                        mSessionDbHelper.insertGroupSession(messageItem);
                    }
                }

                Intent i = new Intent("wx_family_notification_msg");
                if (Util.isBackground(mContext)) {
                    // In the background the in-app broadcast is sent only for the logged-in group
                    // or student; the notification below depends on two preferences, both
                    // defaulting to true.
                    if (LoginUtil.getGroupId(mContext).equals(messageItem.groupId)|| LoginUtil.getStudentId(mContext).equals(messageItem.to)) {
                        i.putExtra("item", messageItem);
                        // 发送广播
                        if (mContext != null) {
                            sendAppBroadcast(i);
                        }
                    }
                    boolean isShow = SharedPreferencesUtil.getSharedPreferences(mContext,
                        "sp_key_message_set_receive", true);
					boolean isShowContent = SharedPreferencesUtil.getSharedPreferences(mContext,
							"sp_key_message_info_notifi_set_show", true);
                    // With receiving turned off nothing more is shown; with content hidden a
                    // generic text replaces the preview.
                    if(isShow) {

                        Intent intent = new Intent();
                        intent.setAction("wx_family_action_show_notification");
						if(isShowContent){
							// Body types "1", "4", "2" and "3" map to text, image, voice and video
							// previews; any other type leaves notification_content unset.
							if ("1".equals(messageItem.messageBodyType)) { //文字
								intent.putExtra("notification_content", messageItem.text);
							} else if ("4".equals(messageItem.messageBodyType)) { //图片
								intent.putExtra("notification_content", "[图片]");
							} else if ("2".equals(messageItem.messageBodyType)) {
								intent.putExtra("notification_content", "[语音]");
							} else if ("3".equals(messageItem.messageBodyType)) {
								intent.putExtra("notification_content", "[视频]");
							}
						}else{
							intent.putExtra("notification_content", "您收到一条新消息");
						}
                        if("im".equals(msgItem.funcid)) {
                            // The title is the contact name plus its appellation in full-width
                            // parentheses, so name N with appellation A gives "N（A）"; without a
                            // contact it stays empty.
                            StringBuffer title = new StringBuffer();
                            intent.putExtra("toChildren", messageItem.to);
                            if(item!=null) {
                                intent.putExtra("userId", item.userId);
                                intent.putExtra("studentId", item.studentId);
                                title.append(item.name);
                                if(!TextUtils.isEmpty(item.appellation)) {
                                    title.append("（"+item.appellation+"）");
                                }
                            }else {
                                // A sender with no known contact keeps its ids, so the tap opens
                                // its chat; the title falls back to "陌生人".
                                intent.putExtra("userId", msgItem.from);
                                intent.putExtra("studentId", messageItem.from);
                            }
                            
                            intent.putExtra("title", TextUtils.isEmpty(title.toString())?"陌生人": title.toString());
                            intent.putExtra("cmd", "imPerson");
                            if (mContext != null) {
                                sendAppBroadcast(intent);
                            }
                        }else if("img".equals(msgItem.funcid)) {
                            intent.putExtra("title", "群组消息");
                            intent.putExtra("cmd", "imGroup");
                            intent.putExtra("group", messageItem.groupId);
                            if (mContext != null) {
                                sendAppBroadcast(intent);
                                sendAppBroadcast(new Intent(ServiceReceiver.RING_VIBRATE_ACTION));
                            }
                        }
                    }
                }else {
                    //通过广播发送消息
                    if (mContext != null) {
                        // The foreground broadcast carries the message, the full session list and
                        // both unread counts, all read after this message was stored.
                        i.putExtra("item", messageItem);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("list", updateIMList());
                        bundle.putString("type", "im");
                        bundle.putInt("count", getUnreadCount());
                        bundle.putInt("otherCount", getOtherUnreadCount());
                        i.putExtras(bundle);
                        sendAppBroadcast(i);
                        sendAppBroadcast(new Intent(ServiceReceiver.RING_VIBRATE_ACTION));
                    }
                }
            }
        }
	}

	private void sendAppBroadcast(Intent intent) {
		// setPackage limits delivery to receivers in this app's own package.
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}

	private ArrayList<MsgContentItem> updateNotificationList() {
		ArrayList<MsgContentItem> notifiList = new ArrayList<MsgContentItem>();
		List<MsgContentItem> resultList = mDbHelper.querryAllLatestMsgAndUnReadCount();
		WXApplication.getInstance().getNotificationMsgMap().clear();
		String classId = LoginUtil.getClassinfoId(mContext);
		String schoolId = LoginUtil.getSchoolId(mContext);
		String studnetId = LoginUtil.getStudentId(mContext);
		int count = 0;
		
        for (MsgContentItem item : resultList) {
            if (item != null) {
                if ("sysMsg".equals(item.cmd)) {
                    WXApplication.getInstance().getNotificationMsgMap().put("sysMsg", item);
                }

                if (("classMsg" + classId).equals(item.cmd) || ("classPersonalMsg" + classId).equals(item.cmd)||
                        ("schoolMsg" + schoolId).equals(item.cmd)
						|| ("classMsg" + studnetId).equals(item.cmd)
						|| ("classPersonalMsg" + studnetId).equals(item.cmd)
						|| ("schoolMsg" + studnetId).equals(item.cmd)) {
					MsgContentItem countItem = (MsgContentItem) WXApplication.getInstance().getNotificationMsgMap().get("schoolMsg");
					if(countItem == null || countItem.notice == null || TextUtils.isEmpty(countItem.notice.publishTime)){
						WXApplication.getInstance().getNotificationMsgMap().put("schoolMsg", item);
						count = item.unReadCount;
					}else {
						try {
							if (Long.parseLong(item.notice.publishTime) - Long.parseLong(countItem.notice.publishTime) > 0) {
								WXApplication.getInstance().getNotificationMsgMap().put("schoolMsg", item);
							}
						} catch (Exception e) {

						}
						count += item.unReadCount;
						getMsgContentItem("schoolMsg").unReadCount = count;
					}
                }

                if (("homeworkMsg" + classId).equals(item.cmd) || ("homeworkMsg" + studnetId).equals(item.cmd)) {
                    MsgContentItem countItem = (MsgContentItem) WXApplication.getInstance().getNotificationMsgMap().get("homeworkMsg");
                    if(countItem == null || countItem.notice == null || TextUtils.isEmpty(countItem.notice.publishTime)){
						WXApplication.getInstance().getNotificationMsgMap().put("homeworkMsg", item);
						count = item.unReadCount;
					}else {
						try {
							if (Long.parseLong(item.notice.publishTime) - Long.parseLong(countItem.notice.publishTime) > 0) {
								WXApplication.getInstance().getNotificationMsgMap().put("homeworkMsg", item);
							}
						} catch (Exception e) {

						}
						count += item.unReadCount;
						getMsgContentItem("homeworkMsg").unReadCount = count;
					}
				}
			}
		}
        addHeadList(notifiList);
		return notifiList;
	}

    /**
     * Rows are added in a fixed order, sysMsg first and apply last; a key missing from the shared
     * map adds a blank item, so the count depends only on the user: 6 for WX users, 3 for other
     * logged-in users, 2 otherwise.
     */
    public void addHeadList(ArrayList<MsgContentItem> notifiList) {
		notifiList.add(getMsgContentItem("sysMsg"));
		if (WXApplication.isWXUser()) {
			notifiList.add(getMsgContentItem("schoolMsg"));
			notifiList.add(getMsgContentItem("homeworkMsg"));
			notifiList.add(getMsgContentItem("schedule"));
			notifiList.add(getMsgContentItem("score"));
		} else if (!TextUtils.isEmpty(LoginUtil.getUserId(mContext)) && !WXApplication.isWXUser()){
			notifiList.add(getMsgContentItem("schoolMsg"));
		}
		notifiList.add(getMsgContentItem("apply"));
	}

	private ArrayList<MsgContentItem> updateIMList() {
		// Returns every session row, for the foreground broadcast.
		return mSessionDbHelper.queryAllMsg();
	}

	/**
	 * 获取消息未读数目(消息和通知总和)
	 */
	private int getUnreadCount() {
		// Adds the notice unread count for the class and school to the chat unread count for the
		// student and group.
		int count = mStatusDBHelper.getUnReadCount(LoginUtil.getClassinfoId(mContext),LoginUtil.getSchoolId(mContext));
		count += mChatDbHelper.getUnReadCount(LoginUtil.getStudentId(mContext),LoginUtil.getGroupId(mContext));
		return count;
	}

	private int getOtherUnreadCount() {
		// Same sum through the helpers' other-count queries; the chat part takes only the student
		// id.
		int count = mStatusDBHelper.getOtherUnReadCount(LoginUtil.getClassinfoId(mContext),LoginUtil.getSchoolId(mContext));
		count += mChatDbHelper.getOtherUnReadCount(LoginUtil.getStudentId(mContext));
		return count;
	}

	private MsgContentItem getMsgContentItem(String key) {
		// Returns the shared map entry for the key, or a new empty item that is not put into the
		// map, so changes to it are not kept.
		MsgContentItem item;
		if (WXApplication.getInstance().getNotificationMsgMap() != null
				&& WXApplication.getInstance().getNotificationMsgMap().get(key) != null) {
			item = (MsgContentItem) WXApplication.getInstance().getNotificationMsgMap().get(key);
		} else {
			item = new MsgContentItem();
		}
		return item;
	}

	/***
	 * 计算消息时间差
	 */
	public static long timeDifference(String preTime, String time) {
		// Empty strings count as 0, and parsing stops at the first failure: ("2000", "500") gives
		// 1500, an unparseable preTime gives 0 since time is never read, and an unparseable time
		// gives preTime minus 0.
		long t = 0;
		long pt = 0;
		try {
			if (!TextUtils.isEmpty(preTime)) {
				pt = Long.parseLong(preTime);
			}
			if (!TextUtils.isEmpty(time)) {
				t = Long.parseLong(time);
			}
		} catch (Exception ex) {

		}
		return pt - t;
	}
}
