/*
 * Stores and reads rows of table_children, one per child record, through the DBHelper that the
 * base class creates once in the constructor. Every public method locks the shared static synObj,
 * so calls from all instances in the process run one at a time. Each method ends with closeDB()
 * but keeps the same db object for the next call. Writes either build raw SQL from quoted literals
 * passed through escapeSql, or pass ContentValues keyed by studentId or groupId. The single-row
 * readers return the first matching row as a ChildrenItem, or null.
 */
package com.syvafen.wx.family.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.syvafen.wx.family.logic.model.ChildrenItem;
import com.syvafen.wx.family.util.ListUtil;
import com.syvafen.wx.family.util.LogX;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.Util;

import java.util.ArrayList;

public class ChildrenDBHelper extends BaseDBHelper {
	
	/**
	 * Static, so the lock is shared by every ChildrenDBHelper rather than held per instance; any
	 * new method that touches table_children should take it too.
	 */
	private static Object synObj = new Object();
	
	private static final String TAG = Util.makeLogTag(ChildrenDBHelper.class);

	/**
	 * Creates db here, once; the methods below use it without checking for null.
	 */
	public ChildrenDBHelper(Context context, String dbName) {
		super(context, dbName);
		initDBHelper();
	}

	/**
	 * 转义SQL字符串字面量中的单引号
	 */
	private static String escapeSql(String value) {
		// Doubles each single quote so the value stays inside a '...' literal: it's becomes it''s.
		// Null is returned as null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Works on the database object passed in, not on db. Setting the parameter to null only
	 * changes the local copy, and the finally block calls close() again whenever that copy was not
	 * cleared, as when the database was already closed or close() threw.
	 */
	public void close(SQLiteDatabase dataBase) {
		try {
			if (dataBase != null && dataBase.isOpen()) {
				dataBase.close();
				dataBase = null;
			}
		} catch (Exception e) {
			LogX.getInstance().e(TAG, e.toString());
		} finally {
			if (dataBase != null) {
				dataBase.close();
			}
		}
	}

	/**
	 * Writes all non-null items in one statement: an INSERT with a column list, then one SELECT of
	 * quoted literals per item, joined by UNION ALL. For two items the text is insert into
	 * table_children (...) select 'a',... union all select 'b',.... A null or empty list returns
	 * before any SQL is run.
	 */
	public void insertList(ArrayList<ChildrenItem> items) {
		synchronized (synObj) {
			if (ListUtil.isEmpty(items)) {
				return;
			}
			StringBuffer sql = new StringBuffer();
			// The value order in each SELECT below must match this column list; adding a column
			// means adding a literal at the same position.
			sql.append("insert into table_children (studentId, studentName, classinfoId, classinfoName, schoolId, schoolName, groupId, sex, chatStatus,phoneVisiable ,appellation, portraitPath)");
			int size = items.size();
			int rows = 0;
			for (int i = 0; i < size; i++) {
				ChildrenItem item = items.get(i);
				if (item != null) {
					// The separator goes before every row but the first, so null items add
					// nothing and 3 rows get 2 union all joins.
					if (rows++ > 0) {
						sql.append(" union all");
					}
					// chatStatus is always written as '1', and the phoneVisiable column takes
					// item.teachphoVisibleToParent. Every field goes through Util.checkNull and
					// then escapeSql before it is wrapped in quotes.
					sql.append(" select '"
									+ escapeSql(Util.checkNull(item.studentId))
									+ "','"
									+ escapeSql(Util.checkNull(item.studentName))
									+ "','"
									+ escapeSql(Util.checkNull(item.classinfoId))
									+ "','"
									+ escapeSql(Util.checkNull(item.classinfoName))
									+ "','"
									+ escapeSql(Util.checkNull(item.schoolId))
									+ "','"
									+ escapeSql(Util.checkNull(item.schoolName))
									+ "','"
									+ escapeSql(Util.checkNull(item.groupId))
									+ "','"
									+ escapeSql(Util.checkNull(item.sex))
									+ "','1','"
									+ escapeSql(Util.checkNull(item.teachphoVisibleToParent))
									+ "','"
									+ escapeSql(Util.checkNull(item.appellation))
									+ "','"
									+ escapeSql(Util.checkNull(item.portraitPath)) 
									+ "'");
				}
			}
			db.execBySql(sql.toString());
			closeDB();
		}
	}

	public void deleteChildrens() {
		synchronized (synObj) {
			// Passes no where clause and no arguments, unlike the update methods, which always
			// restrict the change by a column.
			db.delete("table_children", null, null);
			closeDB();
		}
	}
	
	/**
	 * Changes only the row whose studentId equals LoginUtil.getStudentId(mContext). Empty or null
	 * arguments are left out of the ContentValues, so those columns keep their stored values.
	 */
	public void update(String studentName ,String appellation,String portraitPath){
		synchronized (synObj) {
			ContentValues values = new ContentValues();
			if(!TextUtils.isEmpty(studentName)){
				values.put("studentName", studentName);
			}
			if(!TextUtils.isEmpty(appellation)){
				values.put("appellation", appellation);
			}
			if(!TextUtils.isEmpty(portraitPath)){
				values.put("portraitPath", portraitPath);
			}
			db.update("table_children", values, new String[]{"studentId"},new String[]{LoginUtil.getStudentId(mContext)});
			closeDB();
		}	
	}
	
	/**
	 * 更新学生班级信息
	 * @param classInfoName
	 * @param classInfoId
	 * @param groupId
	 */
	public void updateClassInfoName(String classInfoName ,String classInfoId,String groupId){
		// Same pattern as update(): each empty argument is skipped, and the match is on the
		// studentId from LoginUtil.getStudentId, so only that row's class name, class id and group
		// change.
		synchronized (synObj) {
			ContentValues values = new ContentValues();
			if(!TextUtils.isEmpty(classInfoName)){
				values.put("classinfoName", classInfoName);
			}
			if(!TextUtils.isEmpty(classInfoId)){
				values.put("classinfoId", classInfoId);
			}
			if(!TextUtils.isEmpty(groupId)){
				values.put("groupId", groupId);
			}
			db.update("table_children", values, new String[]{"studentId"},new String[]{LoginUtil.getStudentId(mContext)});
			closeDB();
		}	
	}

	/**
	 * Sets chatStatus only on the row keyed by LoginUtil.getStudentId(mContext); the status goes
	 * through Util.checkNull before it is stored.
	 */
	public void updateCurrentChatStatus(String status) {
		synchronized (synObj) {
			ContentValues values = new ContentValues();
			values.put("chatStatus", Util.checkNull(status));
			db.update("table_children", values, new String[] { "studentId" },
					new String[] { LoginUtil.getStudentId(mContext) });
			closeDB();
		}
	}

	/**
	 * Returns false only when the first row for the LoginUtil student id has chatStatus equal to
	 * the string "0". No row, a null cursor, any other value, or an exception while reading all
	 * give true.
	 */
	public boolean querryCurrentChatStatus() {
		synchronized (synObj) {
			String selection = " studentId = '" + escapeSql(LoginUtil.getStudentId(mContext)) + "'";
			Cursor cursor = db.query("table_children", selection, null);
			boolean isAllow = true;
			try {
				if (cursor != null && cursor.moveToFirst()) {
					String status = cursor.getString(cursor
							.getColumnIndex("chatStatus"));
					if ("0".equals(status)) {
						isAllow = false;
					}
				}
			} catch (Exception e) {

			} 
			// The catch above swallows read errors, so control reaches this close even when
			// getString fails.
			if (cursor != null) {
				cursor.close();
			}
			closeDB();
			return isAllow;
		}
		
	}

	/**
	 * Matches by groupId, so every row in that group gets the new status, whichever student it
	 * belongs to.
	 */
	public void updateChatStatusByGroupId(String groupId, String status) {
		synchronized (synObj) {
			ContentValues values = new ContentValues();
			values.put("chatStatus", Util.checkNull(status));
			db.update("table_children", values, new String[] { "groupId" },
					new String[] { Util.checkNull(groupId) });
			closeDB();
		}
	}

	/**
	 * Selects rows whose groupId equals the escaped value. Returns true when at least one row
	 * exists, and false when none does or the cursor is null.
	 */
	public boolean isContainGroup(String groupId) {
		synchronized (synObj) {
			String sql = "select * from table_children where groupId = '"
					+ escapeSql(Util.checkNull(groupId)) + "'";
			Cursor cursor = db.queryBySql("table_children", sql);
			boolean isContaine = false;
			if (cursor != null && cursor.getCount() != 0) {
				isContaine = true;
			}
			if (cursor != null) {
				cursor.close();
			}
			closeDB();
			return isContaine;
		}
	}
	
	/**
	 * Same check as isContainGroup, matching schoolId.
	 */
	public boolean isContainSchool(String schoolId) {
		synchronized (synObj) {
			String sql = "select * from table_children where schoolId = '"
					+ escapeSql(Util.checkNull(schoolId)) + "'";
			Cursor cursor = db.queryBySql("table_children", sql);
			boolean isContaine = false;
			if (cursor != null && cursor.getCount() != 0) {
				isContaine = true;
			}
			if (cursor != null) {
				cursor.close();
			}
			closeDB();
			return isContaine;
		}
	}
	
	/**
	 * Same check, matching classinfoId.
	 */
	public boolean isContainClass(String classinfoId) {
		synchronized (synObj) {
			String sql = "select * from table_children where classinfoId = '"
					+ escapeSql(Util.checkNull(classinfoId)) + "'";
			Cursor cursor = db.queryBySql("table_children", sql);
			boolean isContaine = false;
			if (cursor != null && cursor.getCount() != 0) {
				isContaine = true;
			}
			if (cursor != null) {
				cursor.close();
			}
			closeDB();
			return isContaine;
		}
	}

	/**
	 * Reads every row in cursor order into a new list, which is never null. Each row is mapped
	 * inside its own try, so a row that throws is logged and skipped while the loop goes on to the
	 * next. sex and chatStatus are not read back, and the phoneVisiable column fills
	 * teachphoVisibleToParent.
	 */
	public ArrayList<ChildrenItem> querryChildren() {
		synchronized (synObj) {
			Cursor cursor = db.query("table_children", null);
			ArrayList<ChildrenItem> lists = new ArrayList<ChildrenItem>();
			if (cursor != null && cursor.moveToFirst()) {
				do {
					try {
						ChildrenItem item = new ChildrenItem();
						item.id = cursor.getString(cursor.getColumnIndex("id"));
						item.studentId = cursor.getString(cursor
								.getColumnIndex("studentId"));
						item.studentName = cursor.getString(cursor
								.getColumnIndex("studentName"));
						item.classinfoId = cursor.getString(cursor
								.getColumnIndex("classinfoId"));
						item.classinfoName = cursor.getString(cursor
								.getColumnIndex("classinfoName"));
						item.schoolId = cursor.getString(cursor
								.getColumnIndex("schoolId"));
						item.schoolName = cursor.getString(cursor
								.getColumnIndex("schoolName"));
						item.appellation = cursor.getString(cursor.getColumnIndex("appellation"));
						item.portraitPath = cursor.getString(cursor.getColumnIndex("portraitPath"));
						item.groupId = cursor.getString(cursor
								.getColumnIndex("groupId"));
						item.teachphoVisibleToParent = cursor.getString(cursor.getColumnIndex("phoneVisiable"));
						lists.add(item);
					} catch (Exception e) {
						LogX.getInstance().e(
								Util.makeLogTag(getClass()),
								e.toString());
					}
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
			closeDB();
			return lists;
		}
	}

	/**
	 * Returns the first row whose groupId matches, or null when none does. The item is created
	 * before its fields are read, so if a read throws, the caller gets a non-null item holding
	 * only the fields set before the failure.
	 */
	public ChildrenItem querryChildrenByGroup(String groupId) {
		synchronized (synObj) {
			String sql = "select * from table_children where groupId = '"
					+ escapeSql(Util.checkNull(groupId)) + "'";
			Cursor cursor = db.queryBySql("table_children", sql);
			ChildrenItem item = null;
			try {
				if (cursor != null && cursor.moveToFirst()) {
					item = new ChildrenItem();
						try {
							item.id = cursor.getString(cursor
									.getColumnIndex("id"));
							item.studentId = cursor.getString(cursor
									.getColumnIndex("studentId"));
							item.studentName = cursor.getString(cursor
									.getColumnIndex("studentName"));
							item.classinfoId = cursor.getString(cursor
									.getColumnIndex("classinfoId"));
							item.classinfoName = cursor.getString(cursor
									.getColumnIndex("classinfoName"));
							item.schoolId = cursor.getString(cursor
									.getColumnIndex("schoolId"));
							item.schoolName = cursor.getString(cursor
									.getColumnIndex("schoolName"));
							item.appellation = cursor.getString(cursor.getColumnIndex("appellation"));
							item.portraitPath = cursor.getString(cursor.getColumnIndex("portraitPath"));
							item.groupId = cursor.getString(cursor
									.getColumnIndex("groupId"));
							item.teachphoVisibleToParent = cursor.getString(cursor.getColumnIndex("phoneVisiable"));
						} catch (Exception e) {
						}
				}
			} catch (Exception e) {
			}
			if (cursor != null) {
				cursor.close();
			}
			closeDB();
			return item;
		}
	}
	
	/**
	 * Same mapping as querryChildrenByGroup, but matched on schoolId; when several children share
	 * a school, only the first row returned is used.
	 */
	public ChildrenItem querryChildrenBySchool(String schoolId) {
		synchronized (synObj) {
			String sql = "select * from table_children where schoolId = '"
					+ escapeSql(Util.checkNull(schoolId)) + "'";
			Cursor cursor = db.queryBySql("table_children", sql);
			ChildrenItem item = null;
			try {
				if (cursor != null && cursor.moveToFirst()) {
					item = new ChildrenItem();
						try {
							item.id = cursor.getString(cursor
									.getColumnIndex("id"));
							item.studentId = cursor.getString(cursor
									.getColumnIndex("studentId"));
							item.studentName = cursor.getString(cursor
									.getColumnIndex("studentName"));
							item.classinfoId = cursor.getString(cursor
									.getColumnIndex("classinfoId"));
							item.classinfoName = cursor.getString(cursor
									.getColumnIndex("classinfoName"));
							item.schoolId = cursor.getString(cursor
									.getColumnIndex("schoolId"));
							item.schoolName = cursor.getString(cursor
									.getColumnIndex("schoolName"));
							item.appellation = cursor.getString(cursor.getColumnIndex("appellation"));
							item.portraitPath = cursor.getString(cursor.getColumnIndex("portraitPath"));
							item.groupId = cursor.getString(cursor
									.getColumnIndex("groupId"));
							item.teachphoVisibleToParent = cursor.getString(cursor.getColumnIndex("phoneVisiable"));
						} catch (Exception e) {
						}
				}
			} catch (Exception e) {
			}
			if (cursor != null) {
				cursor.close();
			}
			closeDB();
			return item;
		}
	}
	
	/**
	 * Same as the other single-row readers, matched on classinfoId; returns null when no row
	 * matches.
	 */
	public ChildrenItem querryChildrenByClass(String classinfoId) {
		synchronized (synObj) {
			String sql = "select * from table_children where classinfoId = '"
					+ escapeSql(Util.checkNull(classinfoId)) + "'";
			Cursor cursor = db.queryBySql("table_children", sql);
			ChildrenItem item = null;
			try {
				if (cursor != null && cursor.moveToFirst()) {
					item = new ChildrenItem();
						try {
							item.id = cursor.getString(cursor
									.getColumnIndex("id"));
							item.studentId = cursor.getString(cursor
									.getColumnIndex("studentId"));
							item.studentName = cursor.getString(cursor
									.getColumnIndex("studentName"));
							item.classinfoId = cursor.getString(cursor
									.getColumnIndex("classinfoId"));
							item.classinfoName = cursor.getString(cursor
									.getColumnIndex("classinfoName"));
							item.schoolId = cursor.getString(cursor
									.getColumnIndex("schoolId"));
							item.schoolName = cursor.getString(cursor
									.getColumnIndex("schoolName"));
							item.appellation = cursor.getString(cursor.getColumnIndex("appellation"));
							item.portraitPath = cursor.getString(cursor.getColumnIndex("portraitPath"));
							item.groupId = cursor.getString(cursor
									.getColumnIndex("groupId"));
							item.teachphoVisibleToParent = cursor.getString(cursor.getColumnIndex("phoneVisiable"));
						} catch (Exception e) {
						}
				}
			} catch (Exception e) {
			}
			if (cursor != null) {
				cursor.close();
			}
			closeDB();
			return item;
		}
	}
	/**
	 * Looks up a row by the studentId passed in, which may differ from the LoginUtil id used by
	 * the update methods. Returns the first match, or null.
	 */
	public ChildrenItem querryChildrenByStudentId(String studentId) {
		synchronized (synObj) {
			String sql = "select * from table_children where studentId = '"
					+ escapeSql(Util.checkNull(studentId)) + "'";
			Cursor cursor = db.queryBySql("table_children", sql);
			ChildrenItem item = null;
			try {
				if (cursor != null && cursor.moveToFirst()) {
					item = new ChildrenItem();
						try {
							item.id = cursor.getString(cursor
									.getColumnIndex("id"));
							item.studentId = cursor.getString(cursor
									.getColumnIndex("studentId"));
							item.studentName = cursor.getString(cursor
									.getColumnIndex("studentName"));
							item.classinfoId = cursor.getString(cursor
									.getColumnIndex("classinfoId"));
							item.classinfoName = cursor.getString(cursor
									.getColumnIndex("classinfoName"));
							item.schoolId = cursor.getString(cursor
									.getColumnIndex("schoolId"));
							item.schoolName = cursor.getString(cursor
									.getColumnIndex("schoolName"));
							item.appellation = cursor.getString(cursor.getColumnIndex("appellation"));
							item.portraitPath = cursor.getString(cursor.getColumnIndex("portraitPath"));
							item.groupId = cursor.getString(cursor
									.getColumnIndex("groupId"));
							item.teachphoVisibleToParent = cursor.getString(cursor.getColumnIndex("phoneVisiable"));
						} catch (Exception e) {
						}
				}
			} catch (Exception e) {
			}
			if (cursor != null) {
				cursor.close();
			}
			closeDB();
			return item;
		}
	}

}
