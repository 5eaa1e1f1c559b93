/*
 * Wraps one SQLite database file that holds the app's local records (downloads, notifications,
 * contacts, chat and session messages, children, message status) and exposes insert, delete,
 * query, update and raw-SQL calls keyed by table name. SQLiteOpenHelper calls onCreate on a fresh
 * file and onUpgrade when the stored version is below DATABASE_VERSION; onUpgrade rebuilds older
 * tables through onUpgradeColmn and then runs onCreate to add any table still missing. Each data
 * method opens the database through the helper, stores it in the shared db field and does its work
 * inside its own transaction, logging and swallowing any exception instead of throwing it. Filters
 * given as column and value arrays become WHERE clauses either through a bound parameter or
 * through createSQL.
 */
package com.syvafen.wx.family.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvafen.wx.family.util.LogX;

/**
 * One instance maps to one database file, chosen by the constructor used.
 */
public class DBHelper extends SQLiteOpenHelper
{
	private static final String TAG = "DBHelper";
	/**
	 * 数据库版本号
	 */
	private static final int DATABASE_VERSION = 5;
	/**
	 * These names are concatenated unquoted into SQL text, so a changed name must stay a plain
	 * SQLite identifier.
	 */
	public static final String TABLE_NOTIFICATION_MESSAGE = "table_notification_message";
	public static final String TABLE_CONTACTS = "table_contacts";
	public static final String TABLE_MESSAGE_STATUS = "table_message_status";
	public static final String TABLE_CHAT_MESSAGE = "table_chat_message";
	public static final String TABLE_MYDOWNLOAD = "table_mydownLoad";
	public static final String TABLE_CHILDREN = "table_children";
	
	//会话消息表
	public static final String TABLE_SESSION_MESSAGE = "table_session_message";
	
	public static final String TABLE_GROUP_MESSAGE = "table_group_message";
	public static final String TABLE_GROUP_MEMBER_MESSAGE = "table_group_member_message";
	/**
	 * Puts the largest id first, which is the newest row because id is the integer primary key
	 * that SQLite fills with increasing values when an insert gives none.
	 */
	private static final String ORDERBY_DESC = " id desc";
	/**
	 * Shared by every method and reassigned on each call. No method here closes it, so a cursor
	 * that a query returned stays readable across later writes; the callers close it when done.
	 */
	private SQLiteDatabase db = null;
	
	public DBHelper(Context context) {
		// Every instance built this way shares the same default file.
		super(context, "wx_common_database.db", null, DATABASE_VERSION);
	}

	public DBHelper(Context context, String dbName) {
		// A caller name such as "user1" opens "user1.db", a separate file with the same schema.
		super(context, dbName + ".db", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The transaction creates all tables together; if one statement throws,
		// setTransactionSuccessful is skipped, endTransaction rolls everything back, and the error
		// is only logged.
		db.beginTransaction();
		try {
			db.execSQL("create table if not exists " + TABLE_MYDOWNLOAD + "(id Integer primary key,"
					+ "mp3Id text,categoryId text,categoryTitle text,"
					+ "singerName text,mp3Name text,downloadPath text not null,"
					+ "mp3Size long,mp3SavePath text,mp3AlbumUrl text," + "status Integer,downloadedTime long)");
			// Every text column defaults to '', so a row inserted without a value reads back an
			// empty string rather than NULL.
			db.execSQL("create table if not exists " + TABLE_NOTIFICATION_MESSAGE
					+ "(id Integer primary key,msgId text default '',"
					+ "msgType text default '',msgTime text default '',"
					+ "msgTitle text default '',msgText text default '',"
					+ "resStr text default '',audioPath text default '',videoPath text default '',"
					+ "isRead text default '',studentId text default '',"
					+ "reserveOne text default '',reserveTwo text default '',"
					+ "reserveThree text default '',msgFrom text default '')");

			// flag is the one column here whose default is '1' instead of ''.
			db.execSQL("create table if not exists " + TABLE_CONTACTS
					+ "(id Integer primary key,userId text default '',"
					+ "classinfoId text default '',sex text default '',"
					+ "studentId text default '',phone text default '',name text default '',"
					+ "isFriend text default '',role text default '',"
					+ "appellation text default '',contactId text default '',flag text default '1',"
					+ "parentPath text default '',reserveOne text default '',reserveTwo text default '',"
					+ "reserveThree text default '',portraitPath text default '')");

			db.execSQL("create table if not exists " + TABLE_CHAT_MESSAGE + "(id Integer primary key,"
					+ "userId text default '',isFrom text default '',isRead text default '',"
					+ "msgId text default '',msgType text default '',msgTime text default '',"
					+ "uStudentId text default '',studentId text default '',status text default '',"
					+ "msgText text default '',msgPath text default '',msgThumbText text default '',"
					+ "msgThumbPath text default '',isDownload text default '',isPlayed text default '',"
					+ "groupId text default '',msgDuration text default '')");

			db.execSQL("create table if not exists " + TABLE_SESSION_MESSAGE + "(id Integer primary key,"
					+ "userId text default '',uStudentId text default '',studentId text default '',"
					+ "groupId text default '',msgId text default '')");
			
			db.execSQL("create table if not exists " + TABLE_CHILDREN + "(id Integer primary key,"
					+ "studentId text default '',studentName text default '',classinfoId text default '',"
					+ "classinfoName text default '',schoolId text default '',schoolName text default '',"
					+ "appellation text default '',portraitPath text default '',sex text default '',"
					+ "chatStatus text default '',phoneVisiable text default '',"
					+ "reserveOne text default '',reserveTwo text default '',reserveThree text default '',"
					+ "groupId text default '')");
			
			db.execSQL("create table if not exists " + TABLE_MESSAGE_STATUS + "(id Integer primary key,"
					+ "type text default '',status text default '',"
					+ "reserveOne text default '',reserveTwo text default '',"
					+ "reserveThree text default '')");

			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogX.getInstance().e(TAG, e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String colmnDef;
		String fromColmns;

		// Only the last branch uses <=, the others test the exact stored version. Upgrading from 1
		// rebuilds chat and notification here and contacts below; from 2, notification and
		// contacts; from 3, children and contacts; from 4, only contacts.
		if (oldVersion == 1) {
			colmnDef = "id Integer primary key,userId text default '',isFrom text default '',isRead text default '',"
					+ "msgId text default '',msgType text default '',msgTime text default '',"
					+ "uStudentId text default '',studentId text default '',status text default '',"
					+ "msgText text default '',msgPath text default '',msgThumbText text default '',"
					+ "msgThumbPath text default '',groupId text default '',isDownload text default '',"
					+ "isPlayed text default '',msgDuration text default ''";

			// Each listed column must exist in the old table or the select fails. New columns left
			// out here, isDownload and isPlayed, get their default '' in the rebuilt rows.
			fromColmns = "id,userId,isFrom,isRead,msgId,msgType,msgTime,"
					+ "uStudentId,studentId,status,msgText,msgPath," + "msgThumbText,msgThumbPath," + "groupId,msgDuration";

			onUpgradeColmn(db, TABLE_CHAT_MESSAGE, colmnDef, fromColmns, fromColmns);

			colmnDef = "id Integer primary key,msgId text default '',msgType text default '',"
					+ "msgTime text default '',msgTitle text default '',"
					+ "msgText text default '',resStr text default '',audioPath text default '',videoPath text default '',"
					+ "isRead text default '',studentId text default '',"
					+ "reserveOne text default '',reserveTwo text default '',"
					+ "reserveThree text default '',msgFrom text default ''";

			// studentId and the reserve columns are not copied, so every carried-over notification
			// gets '' for them.
			fromColmns = "id,msgId,msgType,msgTime,msgTitle,msgText,"
					+ "resStr,audioPath,videoPath,isRead,msgFrom";
			onUpgradeColmn(db, TABLE_NOTIFICATION_MESSAGE, colmnDef, fromColmns, fromColmns);
		}
		
		if (oldVersion == 2) {
			colmnDef = "id Integer primary key,msgId text default '',msgType text default '',"
					+ "msgTime text default '',msgTitle text default '',"
					+ "msgText text default '',resStr text default '',audioPath text default '',videoPath text default '',"
					+ "isRead text default '',studentId text default '',"
					+ "reserveOne text default '',reserveTwo text default '',"
					+ "reserveThree text default '',msgFrom text default ''";

			fromColmns = "id,msgId,msgType,msgTime,msgTitle,msgText,resStr,audioPath,videoPath,isRead,msgFrom";
			onUpgradeColmn(db, TABLE_NOTIFICATION_MESSAGE, colmnDef, fromColmns, fromColmns);
		}
		
		if (oldVersion == 3) {
			colmnDef = "id Integer primary key,studentId text default '',studentName text default '',classinfoId text default '',"
					+ "classinfoName text default '',schoolId text default '',schoolName text default '',"
					+ "appellation text default '',portraitPath text default '',sex text default '',"
					+ "chatStatus text default '',phoneVisiable text default '',"
					+ "reserveOne text default '',reserveTwo text default '',reserveThree text default '',"
					+ "groupId text default ''";

			fromColmns = "id,studentId,studentName,classinfoId,classinfoName,schoolId,schoolName,appellation,portraitPath,sex,chatStatus,groupId";
			onUpgradeColmn(db, TABLE_CHILDREN, colmnDef, fromColmns, fromColmns);
		}
		
		if (oldVersion <= 4) {
			colmnDef = "id Integer primary key,userId text default '',classinfoId text default '',sex text default '',"
					+ "studentId text default '',phone text default '',name text default '',"
					+ "isFriend text default '',role text default '',"
					+ "appellation text default '',contactId text default '',flag text default '1',"
					+ "parentPath text default '',reserveOne text default '',reserveTwo text default '',"
					+ "reserveThree text default '',portraitPath text default ''";

			fromColmns = "id,userId,classinfoId,sex,studentId,phone,name,isFriend,role,appellation,contactId,flag,portraitPath";
			onUpgradeColmn(db, TABLE_CONTACTS, colmnDef, fromColmns, fromColmns);
		}
		
		// Runs after the rebuilds; because every statement is "create table if not exists", it
		// leaves rebuilt tables alone and only adds tables the old file lacked, such as the
		// session table.
		onCreate(db);
	}

	protected void onUpgradeColmn(SQLiteDatabase db, String tableName, String colmnDef, String fromColmns,
			String toColmns) {
		// The rows must be copied aside before the drop, because the drop deletes them; the table
		// is then recreated with the new definition and refilled.
		db.execSQL("create table if not exists table_test_temp as select * from " + tableName);
		db.execSQL("drop table if exists " + tableName);
		db.execSQL("create table if not exists " + tableName + "(" + colmnDef + ")");

		// Columns pair by position, so the nth name in fromColmns fills the nth name in toColmns;
		// the callers here pass the same list for both.
		db.execSQL("insert into " + tableName + " (" + toColmns + ") select " + fromColmns + " from table_test_temp");
		db.execSQL("drop table if exists table_test_temp");
	}

	/**
	 * Returns the new row id. It is -1 when the insert throws, and whatever SQLiteDatabase.insert
	 * reports otherwise.
	 */
	public long insert(String tableName, ContentValues values) {
		// This 0 is always overwritten, either by the insert result or by -1 in the catch.
		long rowid = 0;
		db = getWritableDatabase();
		db.beginTransaction();
		try {
			rowid = db.insert(tableName, null, values);
			db.setTransactionSuccessful();
			LogX.getInstance().d(TAG, tableName + " ::Insert: Insert Success!!");
		} catch (Exception e) {
            LogX.getInstance().d(TAG, tableName + " ::Insert: Insert Error!! " + e.toString());
			rowid = -1;
		} finally {
			db.endTransaction();
		}
		return rowid;
	}

	/**
	 * A null whereArgs deletes every row. One column with one value binds the value through "= ?".
	 * One column with several values deletes rows matching any of them, and several columns delete
	 * rows matching all pairs; both cases go through createSQL.
	 */
	public void delete(String tableName, String[] whereArgs, String[] whereArgsValues) {
		db = getWritableDatabase();
		db.beginTransaction();
		try {
			if (whereArgs == null) {
				db.delete(tableName, null, null);
			} else if (whereArgs.length == 1) {
				if (whereArgsValues.length == 1) {
					db.delete(tableName, whereArgs[0] + " = ?", whereArgsValues);
				} else {
					// Uses the number of values, so every value is OR-ed against the single
					// column.
					db.execSQL(delSql(tableName, createSQL(whereArgs, whereArgsValues, whereArgsValues.length)));
				}
			} else {
				// Pairs columns and values by index up to whereArgs.length, so whereArgsValues
				// needs at least as many entries.
				db.execSQL(delSql(tableName, createSQL(whereArgs, whereArgsValues, whereArgs.length)));
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogX.getInstance().e(TAG, e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * selection is placed verbatim after "where", so any literal values in it must already be
	 * quoted by the caller.
	 */
	public void delete(String tableName, String selection) {
		db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL(delSql(tableName, selection));
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogX.getInstance().e(TAG, e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Builds the condition text. For example, columns {"msgId"} with values {"a","b"} give " msgId
	 * = 'a' or msgId = 'b'", while columns {"userId","type"} with values {"7","x"} give " userId =
	 * '7' and type = 'x'".
	 */
	private String createSQL(String[] whereArgs, String[] whereArgsValues, int length) {
		StringBuffer sql = new StringBuffer(" ");
		if (whereArgs.length == 1) {
			for (int i = 0; i < length; i++) {
				// Through string concatenation, a null value becomes the text null inside the
				// quotes, so it matches the string 'null' rather than SQL NULL.
				sql.append(whereArgs[0] + " = '" + escapeValue(whereArgsValues[i]) + "'");
				if (i < length - 1) {
					sql.append(" or ");
				}
			}
		} else {
			for (int i = 0; i < length; i++) {
				sql.append(whereArgs[i] + " = '" + escapeValue(whereArgsValues[i]) + "'");
				if (i < length - 1) {
					sql.append(" and ");
				}
			}
		}
		return sql.toString();
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeValue(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private String delSql(String tableName, String strSql) {
		StringBuffer sql = new StringBuffer("delete from " + tableName + " where " + strSql);
		return sql.toString();
	}

	/**
	 * selection is used as raw SQL with no bind arguments; a null orderBy leaves the order
	 * unspecified. Returns null if the query throws.
	 */
	public Cursor query(String tableName, String selection, String orderBy) {
		Cursor cursor = null;
		db = getWritableDatabase();
		db.beginTransaction();
		try {
			cursor = db.query(tableName, null, selection, null, null, null, orderBy);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogX.getInstance().e(TAG, e.getMessage());
		} finally {
			db.endTransaction();
		}
		return cursor;
	}

	/**
	 * Same as the three-argument query but always sorted with the largest id first.
	 */
	public Cursor query(String tableName, String selection) {
		Cursor cursor = null;
		db = getWritableDatabase();
		db.beginTransaction();

		try {
			cursor = this.db.query(tableName, null, selection, null, null, null, ORDERBY_DESC);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogX.getInstance().e(TAG, e.getMessage());
		} finally {
			db.endTransaction();
		}
		return cursor;
	}

	/**
	 * Runs sql exactly as given and returns its cursor, or null if it throws.
	 */
	public Cursor queryBySql(String tableName, String sql) {
		Cursor cursor = null;
		db = getWritableDatabase();
		db.beginTransaction();

		try {
			cursor = this.db.rawQuery(sql, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogX.getInstance().e(TAG, e.getMessage());
		} finally {
			db.endTransaction();
		}
		return cursor;
	}
	
	/**
	 * A failing statement is rolled back and only logged, so the caller cannot tell whether it
	 * took effect.
	 */
	public void execBySql(String sql) {
		db = getWritableDatabase();
		db.beginTransaction();

		try {
			db.execSQL(sql);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogX.getInstance().e(TAG, e.getMessage());
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * A null whereArgs returns every row. Results are ordered by orderBy (null: no order). Returns
	 * null if the query throws.
	 */
	public Cursor query(String tableName, String[] whereArgs, String[] whereArgsValues, String[] column, String orderBy) {
		Cursor cursor = null;
		// Reading needs only the readable database; a null column array selects every column.
		db = getReadableDatabase();
		db.beginTransaction();

		try {
			if (whereArgs == null) {
				cursor = this.db.query(tableName, column, null, null, null, null, orderBy);
			} else if (whereArgs.length == 1) {
				if (whereArgsValues.length == 1) {
					// The value is bound rather than inlined, so quotes in it need no escaping
					// here.
					cursor = this.db.query(tableName, column, whereArgs[0] + "= ?", whereArgsValues, null, null,
							orderBy);
				} else {
					cursor = this.db.query(tableName, column, createSQL(whereArgs, whereArgsValues, whereArgsValues.length),
							null, null, null, orderBy);
				}
			} else {
				cursor = this.db.query(tableName, column, createSQL(whereArgs, whereArgsValues, whereArgs.length), null,
						null, null, orderBy);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogX.getInstance().e(TAG, e.getMessage());
		} finally {
			db.endTransaction();
		}
		return cursor;
	}

	/**
	 * A null whereArgs updates every row. With one column and one value the value is inlined with
	 * its quotes doubled. With one column and several values, rows matching any value are updated;
	 * with several columns, only rows matching all pairs.
	 */
	public void update(String tableName, ContentValues values, String[] whereArgs, String[] whereArgsValues) {
		db = getWritableDatabase();
		db.beginTransaction();
		try {
			if (whereArgs == null) {
				this.db.update(tableName, values, null, null);
			} else if (whereArgs.length == 1) {
				if (whereArgsValues.length == 1) {
					this.db.update(tableName, values, whereArgs[0] + "='" + escapeValue(whereArgsValues[0]) + "'", null);
				} else {
					this.db.update(tableName, values,
							createSQL(whereArgs, whereArgsValues, whereArgsValues.length), null);
				}
			} else {
				this.db.update(tableName, values, createSQL(whereArgs, whereArgsValues, whereArgs.length), null);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogX.getInstance().e(TAG, e.toString());
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * close() on the helper closes the database it opened; a later getWritableDatabase or
	 * getReadableDatabase call reopens it.
	 */
	public void closeDatabase() {
		try {
			close();
		} catch (Exception e) {
			LogX.getInstance().e(TAG, e.getMessage());
		}
	}

	/**
	 * Closes the given database if it is open. Assigning null changes only the parameter, so the
	 * finally block calls close again when the database was already closed or when the first close
	 * threw.
	 */
	public void close(SQLiteDatabase db) {
		try {
			if (null != db) {
				if (db.isOpen()) {
					db.close();
					db = null;
				}
			}
		} catch (Exception e) {
			LogX.getInstance().e(TAG, e.toString());
		} finally {
			if (null != db) {
				db.close();
			}
		}
	}
}
