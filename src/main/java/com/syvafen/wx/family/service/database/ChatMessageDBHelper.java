/*
 * Stores one row per chat message and reads rows back as MessageItem objects, joined with
 * table_contacts so each carries the sender's name, appellation and avatar. The from and to ids
 * are mapped by isFrom onto studentId and uStudentId, so studentId is always the own child's side
 * and read reverses the mapping. msgId identifies a message for the duplicate check and for
 * updates, while the id column orders pages and picture lists. All instances share one static
 * lock, and public paths call closeDB while still holding it.
 */
package com.syvafen.wx.family.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.syvafen.wx.family.logic.model.MessageItem;
import com.syvafen.wx.family.util.LogX;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * 聊天消息DBHelper (table_chat_message). msgTime holds the server time in ms (MessageItem.recTime).
 * Rows are read joined with table_contacts for the sender's name, appellation and avatar.
 */
public class ChatMessageDBHelper extends BaseDBHelper {

	private static final String TAG = Util.makeLogTag(ChatMessageDBHelper.class);

	/**
	 * Static, so every ChatMessageDBHelper instance serializes on the same object; Java monitors
	 * are reentrant, so a method holding it may still call query or update.
	 */
	private static Object synObj = new Object();

	/**
	 * Left join: a message with no matching contact row is still returned, with name, appellation
	 * and both path columns null.
	 */
	private static final String SELECT = "select a.*, b.name, b.appellation, b.parentPath, b.portraitPath"
			+ " from table_chat_message as a left join table_contacts as b"
			+ " on (a.userId = b.userId and a.uStudentId = b.studentId)";

	public ChatMessageDBHelper(Context context, String userId) {
		super(context, userId);
		initDBHelper();
	}

	/**
	 * 插入一条消息; a msgId already stored (offline replay) is ignored.
	 */
	public void insert(MessageItem msg) {
		synchronized (synObj) {
			if (msg == null) {
				return;
			}
			// Duplicate check on msgId: an id that is already stored skips the insert but still
			// reaches closeDB. count returns 0 on any exception, so a failed check lets the insert
			// go ahead.
			if (count("select count(*) from table_chat_message where msgId = ?",
					new String[] { Util.checkNull(msg.messageId) }) == 0) {
				ContentValues values = new ContentValues();
				values.put("msgId", Util.checkNull(msg.messageId));
				values.put("userId", Util.checkNull(msg.userId));
				values.put("isFrom", Util.checkNull(msg.isFrom));
				values.put("isRead", Util.checkNull(msg.isRead));
				values.put("msgType", Util.checkNull(msg.messageBodyType));
				values.put("msgTime", Util.checkNull(msg.recTime));
				// isFrom "0" (received): studentId is the own child (to), uStudentId the partner's.
				if ("0".equals(msg.isFrom)) {
					values.put("studentId", Util.checkNull(msg.to));
					values.put("uStudentId", Util.checkNull(msg.from));
				} else {
					// A sent message (any isFrom other than "0") stores from as studentId, so
					// studentId always holds the own child's id.
					values.put("studentId", Util.checkNull(msg.from));
					values.put("uStudentId", Util.checkNull(msg.to));
				}
				values.put("status", Util.checkNull(msg.status));
				values.put("groupId", Util.checkNull(msg.groupId));
				values.put("msgDuration", Util.checkNull(msg.duration));
				putResource(values, msg);
				db.insert(DBHelper.TABLE_CHAT_MESSAGE, values);
			}
			closeDB();
		}
	}

	/**
	 * Shared by insert and updateMessageResource, so both write the same six resource columns; an
	 * update therefore overwrites all of them, including fields the caller left unset.
	 */
	private void putResource(ContentValues values, MessageItem msg) {
		values.put("msgText", Util.checkNull(msg.text));
		values.put("msgPath", Util.checkNull(msg.msgLocalPath));
		values.put("msgThumbText", Util.checkNull(msg.thumbnailRemotePath));
		values.put("msgThumbPath", Util.checkNull(msg.thumbLocalPath));
		values.put("isDownload", Util.checkNull(msg.isDownload));
		values.put("isPlayed", Util.checkNull(msg.isPlayed));
	}

	/**
	 * 收到回执: 更新服务器时间并标记为已送达
	 */
	public void updateTime(String msgId, String time) {
		ContentValues values = new ContentValues();
		values.put("msgTime", Util.checkNull(time));
		// Status "1" marks the message delivered. The server time replaces the stored one, which
		// changes its msgTime but not its id order.
		values.put("status", "1");
		update(values, "msgId = ?", new String[] { Util.checkNull(msgId) });
	}

	public void updateMsgStatus(String status, String msgId) {
		ContentValues values = new ContentValues();
		values.put("status", Util.checkNull(status));
		update(values, "msgId = ?", new String[] { Util.checkNull(msgId) });
	}

	/**
	 * 更新消息资源 (text, paths, played and downloaded flags)
	 */
	public void updateMessageResource(String msgId, MessageItem msg) {
		if (msg == null) {
			return;
		}
		ContentValues values = new ContentValues();
		putResource(values, msg);
		update(values, "msgId = ?", new String[] { Util.checkNull(msgId) });
	}

	/**
	 * Marks a person conversation (groupId empty) or a group conversation as read.
	 */
	public void updateReadStatus(String userId, String uStudentId, String groupId) {
		ContentValues values = new ContentValues();
		values.put("isRead", "1");
		// A group id alone selects the rows. For a person chat, the current child's studentId from
		// LoginUtil also restricts it, so the same partner's messages with another child stay
		// unread.
		if (!TextUtils.isEmpty(groupId)) {
			update(values, "groupId = ?", new String[] { groupId });
		} else {
			update(values, "groupId = '' and userId = ? and uStudentId = ? and studentId = ?", new String[] {
					Util.checkNull(userId), Util.checkNull(uStudentId), LoginUtil.getStudentId(mContext) });
		}
	}

	public void deleteMsgById(String messageId) {
		synchronized (synObj) {
			db.delete(DBHelper.TABLE_CHAT_MESSAGE, new String[] { "msgId" }, new String[] { Util.checkNull(messageId) });
			closeDB();
		}
	}

	/**
	 * Errors are logged and swallowed, so callers get no signal of a failed update; closeDB runs
	 * either way.
	 */
	private void update(ContentValues values, String where, String[] args) {
		synchronized (synObj) {
			try {
				db.getWritableDatabase().update(DBHelper.TABLE_CHAT_MESSAGE, values, where, args);
			} catch (Exception e) {
				LogX.getInstance().e(TAG, e.toString());
			}
			closeDB();
		}
	}

	public MessageItem getMessageByMsgId(String msgId) {
		ArrayList<MessageItem> list = query(SELECT + " where a.msgId = ?", new String[] { Util.checkNull(msgId) });
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * One page of a conversation, oldest first: the newest {@code size} rows whose id is below
	 * {@code beforeId} (null for the newest page). A non-empty groupId selects the group chat,
	 * otherwise the person chat with (userId, uStudentId) for the current child.
	 */
	public ArrayList<MessageItem> queryChatMsg(String userId, String uStudentId, String groupId, String beforeId,
			int size) {
		// Without beforeId the bound is Long.MAX_VALUE, which every id is below, so the newest
		// page is returned.
		String before = TextUtils.isEmpty(beforeId) ? String.valueOf(Long.MAX_VALUE) : beforeId;
		ArrayList<MessageItem> list;
		if (!TextUtils.isEmpty(groupId)) {
			// size is concatenated into the SQL and the other values are bound; rows come back
			// newest first here.
			list = query(SELECT + " where a.groupId = ? and a.id < ? order by a.id desc limit " + size,
					new String[] { groupId, before });
		} else {
			list = query(SELECT + " where a.groupId = '' and a.userId = ? and a.uStudentId = ? and a.studentId = ?"
					+ " and a.id < ? order by a.id desc limit " + size, new String[] { Util.checkNull(userId),
					Util.checkNull(uStudentId), LoginUtil.getStudentId(mContext), before });
		}
		// Reverses the rows to oldest first. Example: ids 1 to 50, beforeId "41" and size 20 give
		// 40 down to 21 from SQL, returned as 21 to 40; the next older page passes "21".
		ArrayList<MessageItem> result = new ArrayList<MessageItem>();
		for (int i = list.size() - 1; i >= 0; i--) {
			result.add(list.get(i));
		}
		return result;
	}

	/**
	 * Pictures of a person conversation of the current child, oldest first; the last entry is the
	 * index of messageId.
	 */
	public ArrayList<String> queryPictureMsg(String userId, String uStudentId, String messageId) {
		return pictures(query(SELECT + " where a.msgType = '4' and a.groupId = '' and a.userId = ?"
				+ " and a.uStudentId = ? and a.studentId = ? order by a.id", new String[] { Util.checkNull(userId),
				Util.checkNull(uStudentId), LoginUtil.getStudentId(mContext) }), messageId);
	}

	public ArrayList<String> queryGroupPictureMsg(String groupId, String messageId) {
		return pictures(query(SELECT + " where a.msgType = '4' and a.groupId = ? order by a.id",
				new String[] { Util.checkNull(groupId) }), messageId);
	}

	/**
	 * Builds the path list plus a trailing index. Example: pictures A, B and C with messageId B
	 * give [A, B, C, "1"], and an id that is not found leaves the index at 0. Each entry is
	 * msgLocalPath when that file exists on disk, otherwise msgText.
	 */
	private ArrayList<String> pictures(ArrayList<MessageItem> items, String messageId) {
		ArrayList<String> paths = new ArrayList<String>();
		int index = 0;
		for (MessageItem item : items) {
			if (Util.checkNull(messageId).equals(item.messageId)) {
				index = paths.size();
			}
			boolean local = !TextUtils.isEmpty(item.msgLocalPath) && new File(item.msgLocalPath).exists();
			paths.add(local ? item.msgLocalPath : item.text);
		}
		paths.add(String.valueOf(index));
		return paths;
	}

	/**
	 * 当前学生的未读消息数 (person chats of the child plus its class group)
	 */
	public int getUnReadCount(String studentId, String groupId) {
		synchronized (synObj) {
			// Counts this child's unread person messages plus the unread messages of the given
			// group, with the caller's groupId bound as given.
			int count = count("select count(*) from table_chat_message where isRead = '0'"
					+ " and ((groupId = '' and studentId = ?) or groupId = ?)",
					new String[] { Util.checkNull(studentId), Util.checkNull(groupId) });
			closeDB();
			return count;
		}
	}

	/**
	 * 其他孩子的未读消息数
	 */
	public int getOtherUnReadCount(String studentId) {
		synchronized (synObj) {
			// Counts only person messages (groupId '') whose studentId differs from the given
			// child; group messages are not counted here.
			int count = count("select count(*) from table_chat_message where isRead = '0' and groupId = ''"
					+ " and studentId <> ?", new String[] { Util.checkNull(studentId) });
			closeDB();
			return count;
		}
	}

	/**
	 * Takes no lock of its own, because both callers already hold synObj. Any exception or empty
	 * result yields 0, and the cursor is always closed.
	 */
	private int count(String sql, String[] args) {
		Cursor c = null;
		try {
			c = db.getReadableDatabase().rawQuery(sql, args);
			return c.moveToFirst() ? c.getInt(0) : 0;
		} catch (Exception e) {
			LogX.getInstance().e(TAG, e.toString());
			return 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Returns whatever rows were read before an exception, possibly an empty list, but never null.
	 */
	private ArrayList<MessageItem> query(String sql, String[] args) {
		synchronized (synObj) {
			ArrayList<MessageItem> list = new ArrayList<MessageItem>();
			Cursor c = null;
			try {
				SQLiteDatabase database = db.getReadableDatabase();
				c = database.rawQuery(sql, args);
				while (c.moveToNext()) {
					list.add(read(c));
				}
			} catch (Exception e) {
				LogX.getInstance().e(TAG, e.toString());
			} finally {
				if (c != null) {
					c.close();
				}
			}
			closeDB();
			return list;
		}
	}

	/**
	 * isFrom "0" puts studentId into to and uStudentId into from, the reverse of insert. role is
	 * "1" when uStudentId is empty and "2" otherwise; role "2" takes its avatar from parentPath
	 * and role "1" from portraitPath.
	 */
	private MessageItem read(Cursor c) {
		MessageItem item = new MessageItem();
		item.id = string(c, "id");
		item.messageId = string(c, "msgId");
		item.userId = string(c, "userId");
		item.isFrom = string(c, "isFrom");
		item.isRead = string(c, "isRead");
		item.messageBodyType = string(c, "msgType");
		item.recTime = string(c, "msgTime");
		String studentId = string(c, "studentId");
		String uStudentId = string(c, "uStudentId");
		if ("0".equals(item.isFrom)) {
			item.to = studentId;
			item.from = uStudentId;
		} else {
			item.from = studentId;
			item.to = uStudentId;
		}
		item.status = string(c, "status");
		item.text = string(c, "msgText");
		item.msgLocalPath = string(c, "msgPath");
		item.thumbnailRemotePath = string(c, "msgThumbText");
		item.thumbLocalPath = string(c, "msgThumbPath");
		item.isDownload = string(c, "isDownload");
		item.isPlayed = string(c, "isPlayed");
		item.groupId = string(c, "groupId");
		item.duration = string(c, "msgDuration");
		item.userName = string(c, "name");
		item.userAppellation = string(c, "appellation");
		item.role = TextUtils.isEmpty(uStudentId) ? "1" : "2";
		item.userHeader = "2".equals(item.role) ? string(c, "parentPath") : string(c, "portraitPath");
		return item;
	}

	/**
	 * Returns null for a column the cursor lacks, because getColumnIndex reports -1 rather than
	 * failing.
	 */
	private static String string(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		return index < 0 ? null : c.getString(index);
	}
}
