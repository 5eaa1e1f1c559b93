/*
 * Caches notification and homework items. Each item is serialized whole to JSON in msgText, with a
 * few fields copied into columns for filtering and sorting. Reading parses that JSON and then
 * overwrites its fields from the columns. Inserts replace any row with the same primaryKey, and
 * pages are read newest first by numeric send time. One query returns the newest item of each type
 * with its unread count. All access shares one static lock and ends with closeDB.
 */
package com.syvafen.wx.family.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.syvafen.wx.family.logic.model.MsgContentItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知/作业缓存 (table_notification_message). The whole item is kept as JSON in msgText; msgType
 * holds cmd, msgTime sendtime, msgId noticeId, reserveOne primaryKey. Rows are ordered newest
 * first by send time. Selection strings come from the callers as SQL clauses.
 */
public class NotificationMsgDBHelper extends BaseDBHelper {

	private static final Object synObj = new Object();

	private static final String TABLE = DBHelper.TABLE_NOTIFICATION_MESSAGE;

	/**
	 * msgTime is cast because it is stored as text, where "9" would sort after "10". id breaks
	 * ties between equal times, and a higher id was inserted later.
	 */
	private static final String ORDER = " order by CAST(msgTime AS INTEGER) desc, id desc";

	/**
	 * Default page size for the overloads that take no count.
	 */
	private static final int ROW_COUNT = 15;

	private final Gson gson = new Gson();

	public NotificationMsgDBHelper(Context context, String userId) {
		super(context, userId);
		initDBHelper();
	}

	public void insert(MsgContentItem item) {
		synchronized (synObj) {
			if (item != null) {
				SQLiteDatabase sd = db.getWritableDatabase();
				insertRow(sd, item);
			}
			closeDB();
		}
	}

	public void insertList(ArrayList<MsgContentItem> items) {
		synchronized (synObj) {
			if (items == null || items.isEmpty()) {
				return;
			}
			SQLiteDatabase sd = db.getWritableDatabase();
			sd.beginTransaction();
			try {
				// Server pages come newest first: inserted oldest first, so that among rows of the
				// same send time a higher id is newer, as it is for pushes.
				for (int i = items.size() - 1; i >= 0; i--) {
					if (items.get(i) != null) {
						insertRow(sd, items.get(i));
					}
				}
				sd.setTransactionSuccessful();
			} finally {
				sd.endTransaction();
			}
			closeDB();
		}
	}

	/** A row with the same primaryKey (push and history overlap) is replaced. */
	private void insertRow(SQLiteDatabase sd, MsgContentItem item) {
		// Deletes and then inserts inside the caller's lock, and inside the transaction for
		// insertList, so the replacement gets a new, higher id. An empty primaryKey skips the
		// delete, so such items are never replaced.
		if (!TextUtils.isEmpty(item.primaryKey)) {
			sd.delete(TABLE, "reserveOne = ?", new String[] { item.primaryKey });
		}
		String noticeId = item.noticeId;
		// The top-level noticeId wins, and the nested notice's id is only the fallback.
		if (TextUtils.isEmpty(noticeId) && item.notice != null) {
			noticeId = item.notice.noticeId;
		}
		ContentValues values = new ContentValues();
		values.put("msgId", nn(noticeId));
		values.put("msgType", nn(item.cmd));
		values.put("msgTime", nn(item.sendtime));
		values.put("msgTitle", item.notice == null ? "" : nn(item.notice.title));
		// The complete item is stored as JSON, and readAll restores it from here.
		values.put("msgText", gson.toJson(item));
		values.put("audioPath", item.notice == null ? "" : nn(item.notice.voiceUrl));
		values.put("videoPath", item.notice == null ? "" : nn(item.notice.videoUrl));
		// A missing read state defaults to "0", unread.
		values.put("isRead", TextUtils.isEmpty(item.isRead) ? "0" : item.isRead);
		values.put("studentId", nn(item.studentId));
		values.put("reserveOne", nn(item.primaryKey));
		values.put("msgFrom", item.notice == null ? "" : nn(item.notice.sendUser));
		sd.insert(TABLE, null, values);
	}

	private static String nn(String s) {
		return s == null ? "" : s;
	}

	/** Deletes the rows matching the caller's SQL clause. */
	public void clearMsgs(String selection) {
		synchronized (synObj) {
			// The caller's clause is used as is, with no bound arguments.
			db.getWritableDatabase().delete(TABLE, "(" + selection + ")", null);
			closeDB();
		}
	}

	public void deleteOneMsg(String id) {
		synchronized (synObj) {
			db.getWritableDatabase().delete(TABLE, "id = ?", new String[] { nn(id) });
			closeDB();
		}
	}

	public void updateStatusById(String noticeId) {
		synchronized (synObj) {
			ContentValues values = new ContentValues();
			values.put("isRead", "1");
			db.getWritableDatabase().update(TABLE, values, "msgId = ?", new String[] { nn(noticeId) });
			closeDB();
		}
	}

	/** One page (ROW_COUNT rows) of one msgType; page starts at 1. */
	public ArrayList<MsgContentItem> selectMsgByPage(String type, int page) {
		return selectMsgByPage(type, page, ROW_COUNT);
	}

	public ArrayList<MsgContentItem> selectMsgByPage(String type, int page, int count) {
		return select("msgType = ?", new String[] { nn(type) }, page, count);
	}

	public ArrayList<MsgContentItem> selectMsgBySelection(String selection, int page) {
		return selectMsgBySelection(selection, page, ROW_COUNT);
	}

	public ArrayList<MsgContentItem> selectMsgBySelection(String selection, int page, int count) {
		// No arguments are bound for the caller's clause, so it must not contain "?" placeholders,
		// which would take the bound LIMIT and OFFSET values.
		return select("(" + selection + ")", new String[0], page, count);
	}

	private ArrayList<MsgContentItem> select(String where, String[] args, int page, int count) {
		synchronized (synObj) {
			ArrayList<MsgContentItem> list = new ArrayList<MsgContentItem>();
			String[] all = new String[args.length + 2];
			System.arraycopy(args, 0, all, 0, args.length);
			all[args.length] = String.valueOf(count);
			// Page numbers below 1 are treated as 1. Example: page 3 with count 15 gives offset
			// 30, which is rows 31 to 45.
			all[args.length + 1] = String.valueOf(Math.max(page - 1, 0) * count);
			Cursor cursor = db.getReadableDatabase().rawQuery(
					"select * from " + TABLE + " where " + where + ORDER + " limit ? offset ?", all);
			readAll(cursor, list);
			closeDB();
			return list;
		}
	}

	/** The newest row of each msgType, with unReadCount = its rows with isRead '0'. */
	public List<MsgContentItem> querryAllLatestMsgAndUnReadCount() {
		synchronized (synObj) {
			ArrayList<MsgContentItem> list = new ArrayList<MsgContentItem>();
			// For each msgType, the inner subquery picks the id of its newest row using the same
			// ordering as ORDER, so exactly one row per type comes back. The other subquery counts
			// that type's rows with isRead '0'.
			Cursor cursor = db.getReadableDatabase().rawQuery("select t.*, (select count(*) from " + TABLE
					+ " u where u.msgType = t.msgType and u.isRead = '0') as unReadCount from " + TABLE
					+ " t where t.id = (select v.id from " + TABLE + " v where v.msgType = t.msgType"
					+ " order by CAST(v.msgTime AS INTEGER) desc, v.id desc limit 1)", null);
			readAll(cursor, list);
			closeDB();
			return list;
		}
	}

	private void readAll(Cursor cursor, ArrayList<MsgContentItem> list) {
		if (cursor == null) {
			return;
		}
		try {
			// Only the latest-per-type query has this column; elsewhere the index is -1 and
			// unReadCount keeps its default.
			int unread = cursor.getColumnIndex("unReadCount");
			while (cursor.moveToNext()) {
				MsgContentItem item = null;
				try {
					// A row whose JSON fails to parse, or parses to null, becomes an empty item
					// that carries only the column values below.
					item = gson.fromJson(cursor.getString(cursor.getColumnIndex("msgText")), MsgContentItem.class);
				} catch (Exception e) {
					// a row that does not parse keeps only its columns
				}
				if (item == null) {
					item = new MsgContentItem();
				}
				// Column values override the parsed ones, so the row id and later changes such as
				// isRead take precedence over the stored JSON.
				item.id = cursor.getString(cursor.getColumnIndex("id"));
				item.noticeId = cursor.getString(cursor.getColumnIndex("msgId"));
				item.cmd = cursor.getString(cursor.getColumnIndex("msgType"));
				item.sendtime = cursor.getString(cursor.getColumnIndex("msgTime"));
				item.isRead = cursor.getString(cursor.getColumnIndex("isRead"));
				item.studentId = cursor.getString(cursor.getColumnIndex("studentId"));
				item.primaryKey = cursor.getString(cursor.getColumnIndex("reserveOne"));
				if (unread >= 0) {
					item.unReadCount = cursor.getInt(unread);
				}
				list.add(item);
			}
		} finally {
			cursor.close();
		}
	}
}
