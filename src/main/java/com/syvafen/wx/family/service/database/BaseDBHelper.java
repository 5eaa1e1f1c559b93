/*
 * Base for table helpers: keeps the context, an optional database name and a DBHelper that
 * initDBHelper creates only while db is null and then reuses; closeDB asks it to close its
 * database but keeps the object.
 */
package com.syvafen.wx.family.service.database;

import android.content.Context;

/**
 * 数据库基础操作类
 *
 */
public abstract class BaseDBHelper {

	/** Context */
	protected Context mContext;

	/** 数据库管理类 */
	protected DBHelper db;

	/** 数据库名称 */
	protected String dbName;

	protected BaseDBHelper(Context context, String dbName) {
		mContext = context;
		this.dbName = dbName;
	}

	protected BaseDBHelper(Context context) {
		mContext = context;
	}

	/**
	 * 如果db为空则从新初始化一个
	 *
	 */
	protected void initDBHelper() {
		if (db == null) {
			if (mContext == null) {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			// dbName is null when the context-only constructor was used.
			if (dbName != null) {
				db = new DBHelper(mContext, dbName);
			} else {
				db = new DBHelper(mContext);
			}
		}
	}

	/**
	 * 关闭数据库
	 */
	protected void closeDB() {
		if (db != null) {
			db.closeDatabase();
		}
	}

}
