/*
 * Tracks a read flag per notification category key. The keys are built from the current child's
 * school, class and student ids and from LoginUtil's children list. Counts and bulk updates turn
 * those keys into SQL "in" lists, so the same key set decides both which unread categories belong
 * to the current child and which belong to the other children.
 */
package com.syvafen.wx.family.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.syvafen.wx.family.logic.model.ChildrenItem;
import com.syvafen.wx.family.util.LoginUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 通知类别已读状态 (table_message_status): one row per type key such as sysMsg, schoolMsg<id>,
 * homeworkMsg<id>; status "0" = unread, "1" = read.
 */
public class NotificationReadStatusDBHelper extends BaseDBHelper {

	private static final Object synObj = new Object();

	private static final String TABLE = DBHelper.TABLE_MESSAGE_STATUS;

	public NotificationReadStatusDBHelper(Context context, String userId) {
		super(context, userId);
		initDBHelper();
	}

	/** Sets the status of a type, adding its row when missing. A null type is ignored. */
	public void insert(String type, String status) {
		// Updates the row with this type and inserts only when none matched, so this method keeps
		// at most one row per type.
		if (type == null) {
			return;
		}
		synchronized (synObj) {
			ContentValues values = new ContentValues();
			values.put("type", type);
			values.put("status", status == null ? "" : status);
			if (db.getWritableDatabase().update(TABLE, values, "type = ?", new String[] { type }) == 0) {
				db.getWritableDatabase().insert(TABLE, null, values);
			}
			closeDB();
		}
	}

	/** Marks read every schoolMsg type that the notice center shows (all but other children's). */
	public void updateOtherSchoool() {
		// Keys are gathered outside the lock, from LoginUtil only.
		List<String> others = otherSchoolKeys();
		ArrayList<String> args = new ArrayList<String>(others);
		synchronized (synObj) {
			ContentValues values = new ContentValues();
			values.put("status", "1");
			// Example: with no other-child keys the list is [""], which no 'schoolMsg%' type
			// equals, so every schoolMsg row becomes read.
			db.getWritableDatabase().update(TABLE, values,
					"type like 'schoolMsg%' and type not in (" + marks(args.size()) + ")",
					args.toArray(new String[0]));
			closeDB();
		}
	}

	/** Unread categories of the current child (and the shared sysMsg / schoolMsg keys). */
	public int getUnReadCount(String classId, String schoolId) {
		List<String> keys = currentKeys(classId, schoolId);
		// Example: classId "7" and schoolId "3" add "schoolMsg3", "classMsg7" and "homeworkMsg7",
		// and a null id is concatenated as the text "null".
		return count("status = '0' and type in (" + marks(keys.size()) + ")", keys);
	}

	/** Unread school/homework categories that belong to the other children. */
	public int getOtherUnReadCount(String classId, String schoolId) {
		List<String> keys = currentKeys(classId, schoolId);
		// The complement of currentKeys within the school, class and homework prefixes, so sysMsg
		// is never counted here.
		return count("status = '0' and (type like 'schoolMsg%' or type like 'homeworkMsg%' or type like 'classMsg%')"
				+ " and type not in (" + marks(keys.size()) + ")", keys);
	}

	private int count(String where, List<String> args) {
		synchronized (synObj) {
			int count = 0;
			Cursor cursor = db.getReadableDatabase().rawQuery("select count(*) from " + TABLE + " where " + where,
					args.toArray(new String[0]));
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
				cursor.close();
			}
			closeDB();
			return count;
		}
	}

	private List<String> currentKeys(String classId, String schoolId) {
		String studentId = LoginUtil.getStudentId(mContext);
		return new ArrayList<String>(Arrays.asList("sysMsg", "schoolMsg", "schoolMsg" + schoolId,
				"schoolMsg" + studentId, "classMsg" + classId, "classMsg" + studentId, "homeworkMsg" + classId,
				"homeworkMsg" + studentId));
	}

	/** The schoolMsg keys of the other children (as LoginUtil.getNotInSql lists them). */
	private List<String> otherSchoolKeys() {
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<ChildrenItem> children = LoginUtil.getChildrenList(mContext);
		// With one child or none there are no other keys.
		if (children != null && children.size() > 1) {
			for (ChildrenItem item : children) {
				if (item == null) {
					continue;
				}
				// A sibling at the same school adds only its studentId key, and one at another
				// school adds both keys.
				if (!LoginUtil.getSchoolId(mContext).equals(item.schoolId)) {
					keys.add("schoolMsg" + item.schoolId);
				}
				if (!LoginUtil.getStudentId(mContext).equals(item.studentId)) {
					keys.add("schoolMsg" + (item.studentId == null ? "" : item.studentId));
				}
			}
		}
		if (keys.isEmpty()) {
			// Keeps at least one placeholder in the "not in" list.
			keys.add("");
		}
		return keys;
	}

	/**
	 * For example, marks(3) returns "?,?,?".
	 */
	private static String marks(int n) {
		return TextUtils.join(",", Collections.nCopies(n, "?"));
	}
}
