/*
 * Keeps the address book in table_contacts. Class rosters are saved in bulk, friends and contacts
 * seen in chat are added one at a time, and server data updates existing rows found by id or by
 * the userId plus studentId key. Both key parts always pass through Util.checkNull, the same way
 * toValues stores them, so lookups match stored rows. Methods take the class's static lock and
 * call closeDB, and results are sorted by role then id, so "1" rows precede "2" rows.
 */
package com.syvafen.wx.family.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.syvafen.wx.family.logic.model.ContactItem;
import com.syvafen.wx.family.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 通讯录表 table_contacts 的读写。一个联系人由 userId + studentId 确定（老师的 studentId 为 ""）。
 * flag: "1" 当前班级的联系人, "2" 只是好友, "4" 已不在当前班级; isFriend: "0" 否, "1" 是。
 * Like ChildrenDBHelper, every public method takes one static lock and ends with closeDB.
 */
public class ContactsDBHelper extends BaseDBHelper {

	/**
	 * Static, so all instances of this helper share one lock, separate from the locks of the other
	 * helpers.
	 */
	private static Object synObj = new Object();

	/**
	 * Bound through keyArgs(userId, studentId), in that order.
	 */
	private static final String WHERE_CONTACT = "userId = ? and studentId = ?";

	public ContactsDBHelper(Context context, String dbName) {
		super(context, dbName);
		initDBHelper();
	}

	/** 清空通讯录 */
	public void deleteContacts() {
		synchronized (synObj) {
			db.delete(DBHelper.TABLE_CONTACTS, null, null);
			closeDB();
		}
	}

	/**
	 * 保存班级联系人（role "1" 老师, "2" 家长），classinfoId 为当前班级
	 */
	public void insertList(ArrayList<ContactItem> items, String role, String classinfoId) {
		synchronized (synObj) {
			if (items == null || items.isEmpty()) {
				return;
			}
			SQLiteDatabase database = db.getWritableDatabase();
			// One transaction for the batch: if any insert throws, endTransaction runs without
			// setTransactionSuccessful and none of the batch is kept.
			database.beginTransaction();
			try {
				for (ContactItem item : items) {
					if (item != null) {
						ContentValues values = toValues(item, role);
						// Every row is tagged with flag "1" and the given class, and existing rows
						// for the same person are not looked up here.
						values.put("classinfoId", Util.checkNull(classinfoId));
						values.put("flag", "1");
						// Only an empty isFriend is replaced by "0"; any value already on the item
						// is kept from toValues.
						if (TextUtils.isEmpty(item.isFriend)) {
							values.put("isFriend", "0");
						}
						database.insert(DBHelper.TABLE_CONTACTS, null, values);
					}
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				closeDB();
			}
		}
	}

	/**
	 * 保存一个好友：已有的联系人改为好友，没有的以 flag "2" 新增
	 */
	public void insertItem(ContactItem item, String role) {
		synchronized (synObj) {
			SQLiteDatabase database = db.getWritableDatabase();
			String[] args = keyArgs(item.userId, item.studentId);
			ContentValues values = new ContentValues();
			values.put("isFriend", "1");
			values.put("contactId", Util.checkNull(item.contactId));
			// Updates first and inserts only when no row matched. Example: a stored class parent
			// keeps flag "1" and just gains isFriend "1" and the new contactId, while an unknown
			// user becomes a new row with flag "2".
			if (database.update(DBHelper.TABLE_CONTACTS, values, WHERE_CONTACT, args) == 0) {
				values = toValues(item, role);
				values.put("isFriend", "1");
				values.put("flag", "2");
				database.insert(DBHelper.TABLE_CONTACTS, null, values);
			}
			closeDB();
		}
	}

	/**
	 * 保存聊天中出现、尚未存储的联系人（已存在则不变）
	 */
	public void insertUnknownItem(ContactItem item) {
		synchronized (synObj) {
			SQLiteDatabase database = db.getWritableDatabase();
			// Reads only the key to test whether the contact exists; an existing contact is left
			// untouched, including its flag.
			Cursor cursor = database.query(DBHelper.TABLE_CONTACTS, new String[] { "id" }, WHERE_CONTACT,
					keyArgs(item.userId, item.studentId), null, null, null);
			boolean exists = cursor.getCount() > 0;
			cursor.close();
			if (!exists) {
				// The role comes from the item itself rather than from a parameter, and the new
				// row is stored with flag "4" and isFriend "0".
				ContentValues values = toValues(item, item.role);
				values.put("isFriend", "0");
				values.put("flag", "4");
				database.insert(DBHelper.TABLE_CONTACTS, null, values);
			}
			closeDB();
		}
	}

	/** 保存好友状态（isFriend, contactId） */
	public void update(ContactItem item) {
		synchronized (synObj) {
			ContentValues values = new ContentValues();
			values.put("isFriend", Util.checkNull(item.isFriend));
			values.put("contactId", Util.checkNull(item.contactId));
			db.getWritableDatabase().update(DBHelper.TABLE_CONTACTS, values, WHERE_CONTACT,
					keyArgs(item.userId, item.studentId));
			closeDB();
		}
	}

	/**
	 * 保存服务器返回的个人信息；item.id 为存储行的 id，为空时按 userId + studentId 查找
	 */
	public void updateInfo(ContactItem item) {
		synchronized (synObj) {
			// Removing the key columns and contactId leaves them unchanged, while every other
			// column, isFriend included, is overwritten with the item's values.
			ContentValues values = toValues(item, item.role);
			values.remove("userId");
			values.remove("studentId");
			values.remove("contactId");
			values.put("flag", Util.checkNull(item.flag));
			// A non-empty item.id targets exactly that row; otherwise every row with the key is
			// updated.
			if (!TextUtils.isEmpty(item.id)) {
				db.getWritableDatabase().update(DBHelper.TABLE_CONTACTS, values, "id = ?", new String[] { item.id });
			} else {
				db.getWritableDatabase().update(DBHelper.TABLE_CONTACTS, values, WHERE_CONTACT,
						keyArgs(item.userId, item.studentId));
			}
			closeDB();
		}
	}

	/** 按 userId + studentId 查联系人，没有则返回 null */
	public ContactItem queryContactById(String userId, String studentId) {
		ArrayList<ContactItem> list = query(WHERE_CONTACT, keyArgs(userId, studentId));
		return list.isEmpty() ? null : list.get(0);
	}

	/** 当前班级的联系人，role "1" 老师, "2" 家长 */
	public ArrayList<ContactItem> queryClassContacts(String role) {
		// Only flag "1" rows are returned, so friends stored with flag "2" and rows with flag "4"
		// never appear here.
		return query("flag = '1' and role = ?", new String[] { Util.checkNull(role) });
	}

	/** 好友 */
	public ArrayList<ContactItem> queryFriends() {
		return query("isFriend = '1'", null);
	}

	/** 全部联系人，键为 userId + "_" + studentId */
	public Map<String, ContactItem> queryAllContactMap() {
		Map<String, ContactItem> map = new HashMap<String, ContactItem>();
		for (ContactItem item : query(null, null)) {
			// A teacher stored with studentId "" gets a key ending in "_", such as "12_". When two
			// rows share a key, the one later in role, id order wins.
			map.put(item.userId + "_" + item.studentId, item);
		}
		return map;
	}

	private ArrayList<ContactItem> query(String selection, String[] args) {
		synchronized (synObj) {
			ArrayList<ContactItem> list = new ArrayList<ContactItem>();
			Cursor cursor = db.getReadableDatabase().query(DBHelper.TABLE_CONTACTS, null, selection, args, null,
					null, "role, id");
			while (cursor.moveToNext()) {
				ContactItem item = new ContactItem();
				item.id = cursor.getString(cursor.getColumnIndex("id"));
				item.userId = cursor.getString(cursor.getColumnIndex("userId"));
				item.studentId = cursor.getString(cursor.getColumnIndex("studentId"));
				item.sex = cursor.getString(cursor.getColumnIndex("sex"));
				item.phone = cursor.getString(cursor.getColumnIndex("phone"));
				item.name = cursor.getString(cursor.getColumnIndex("name"));
				item.isFriend = cursor.getString(cursor.getColumnIndex("isFriend"));
				item.role = cursor.getString(cursor.getColumnIndex("role"));
				item.appellation = cursor.getString(cursor.getColumnIndex("appellation"));
				item.contactId = cursor.getString(cursor.getColumnIndex("contactId"));
				item.flag = cursor.getString(cursor.getColumnIndex("flag"));
				item.parentPath = cursor.getString(cursor.getColumnIndex("parentPath"));
				item.portraitPath = cursor.getString(cursor.getColumnIndex("portraitPath"));
				list.add(item);
			}
			cursor.close();
			closeDB();
			return list;
		}
	}

	private static String[] keyArgs(String userId, String studentId) {
		return new String[] { Util.checkNull(userId), Util.checkNull(studentId) };
	}

	/**
	 * Builds the full column set from an item; callers then add or remove flag, classinfoId,
	 * isFriend and the key columns as their case needs.
	 */
	private static ContentValues toValues(ContactItem item, String role) {
		ContentValues values = new ContentValues();
		values.put("userId", Util.checkNull(item.userId));
		values.put("studentId", Util.checkNull(item.studentId));
		values.put("sex", Util.checkNull(item.sex));
		values.put("phone", Util.checkNull(item.phone));
		values.put("name", Util.checkNull(item.name));
		values.put("isFriend", Util.checkNull(item.isFriend));
		values.put("role", Util.checkNull(role));
		values.put("appellation", Util.checkNull(item.appellation));
		values.put("contactId", Util.checkNull(item.contactId));
		values.put("parentPath", Util.checkNull(item.parentPath));
		values.put("portraitPath", Util.checkNull(item.portraitPath));
		return values;
	}
}
