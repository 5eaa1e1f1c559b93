package com.syvafen.wx.family.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.syvafen.wx.family.logic.model.MessageItem;
import com.syvafen.wx.family.logic.model.MsgContentItem;
import com.syvafen.wx.family.util.LogX;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.Util;

import java.util.ArrayList;

/**
 * 消息列表DBHelper
 */
public class SessionMessageDBHelper extends BaseDBHelper
{
	/**
	 * 日志标记.
	 */
	private final static String TAG = Util.makeLogTag(SessionMessageDBHelper.class);

	/**
	 * 线程同步对象.
	 */
	private static Object synObj = new Object();

	public SessionMessageDBHelper(Context context, String userid)
	{
		super(context, userid);
		initDBHelper();
	}

	/**
	 * 转义SQL字符串字面量中的单引号.
	 */
	private static String escape(String value)
	{
		return String.valueOf(value).replace("'", "''");
	}

	public void close(SQLiteDatabase db)
	{
		try
		{
			if (null != db && db.isOpen())
			{
				db.close();
				db = null;
			}
		}
		catch (Exception e)
		{
			LogX.getInstance().e(TAG, e.toString());
		}
		finally
		{
			if (null != db)
			{
				db.close();
			}
		}
		return;
	}

	/**
	 * 插入或更新单聊会话. <br>
	 * <p>
	 * 群组会话，请走insertGroupSession函数
	 * </p>
	 * @param msg
	 */
	public void insert(MessageItem msg)
	{
		synchronized (synObj)
		{
			if (msg != null)
			{
				ContentValues contentValues = new ContentValues();

				contentValues.put("userId", Util.checkNull(msg.userId));
				String studentid;
				String uStudentId;
				if ("0".equals(msg.isFrom))
				{
					studentid = Util.checkNull(msg.to);
					uStudentId = Util.checkNull(msg.from);
				}
				else
				{
					studentid = Util.checkNull(msg.from);
					uStudentId = Util.checkNull(msg.to);
				}
				contentValues.put("uStudentId", Util.checkNull(uStudentId));
				contentValues.put("studentId", Util.checkNull(studentid));
				contentValues.put("msgId", Util.checkNull(msg.messageId));

				// 查看会话列表是否存在
				String sql = "select * from table_session_message where userId = '" + escape(Util.checkNull(msg.userId)) + "' and uStudentId = '" + escape(Util.checkNull(uStudentId)) + "' and studentId"
				        + " = '" + escape(Util.checkNull(studentid)) + "' and groupId = ''";
				Cursor cursor = db.queryBySql("table_session_message", sql);
				if (cursor != null)
				{
					if (cursor.getCount() == 0)
					{
						// 不存在，则插入一条新数据
						db.insert("table_session_message", contentValues);
					}
					else
					{
						db.update("table_session_message", contentValues, new String[] { "userId", "uStudentId", "studentId", "groupId" }, new String[] { Util.checkNull(msg.userId), Util.checkNull(uStudentId), Util.checkNull(studentid), "" });
					}
				}
				if (cursor != null)
				{
					cursor.close();
				}
				closeDB();
			}
		}
		return;
	}

	/**
	 * 插入消息会话. <br>
	 * <p>
	 * 插入消息会话. <br>
	 * </p>
	 * @param msg
	 */
	public void insertGroupSession(MessageItem msg)
	{
		synchronized (synObj)
		{
			if (msg != null)
			{
				ContentValues contentValues = new ContentValues();

				contentValues.put("userId", Util.checkNull(msg.userId));
				String studentid;
				String uStudentId;
				if ("0".equals(msg.isFrom))
				{
					studentid = Util.checkNull(msg.to);
					uStudentId = Util.checkNull(msg.from);
				}
				else
				{
					studentid = Util.checkNull(msg.from);
					uStudentId = Util.checkNull(msg.to);
				}
				contentValues.put("uStudentId", Util.checkNull(uStudentId));
				contentValues.put("studentId", Util.checkNull(studentid));
				contentValues.put("msgId", Util.checkNull(msg.messageId));
				contentValues.put("groupId", Util.checkNull(msg.groupId));

				// 查看会话列表是否存在
				String sql = "select * from table_session_message where groupId = '" + escape(msg.groupId) + "'";
				Cursor cursor = db.queryBySql("table_session_message", sql);
				if (cursor != null)
				{
					if (cursor.getCount() == 0)
					{
						// 不存在，则插入一条新数据
						db.insert("table_session_message", contentValues);
					}
					else
					{
						db.update("table_session_message", contentValues, new String[] { "groupId" }, new String[] { msg.groupId });
					}
				}
				if (cursor != null)
				{
					cursor.close();
				}
				closeDB();
			}
		}
		return;
	}

	/**
	 * 根据Id删除会话列表表中的联系人.
	 * @param id
	 *            id
	 */
	public void deleteSessionById(String id)
	{
		synchronized (synObj)
		{
			db.delete("table_session_message", new String[] { "id" }, new String[] { id });
			closeDB();
		}
		return;
	}

	/**
	 * 根据messageId删除会话列表表中的单条消息.
	 * @param messageId
	 *            messageId
	 */
	public void deleteSessionByMessageId(String messageId)
	{
		synchronized (synObj)
		{
			db.delete("table_session_message", new String[] { "msgId" }, new String[] { messageId });
			closeDB();
		}
		return;

	}

	/**
	 * 查询所有消息会话. <br>
	 * <p>
	 * 查询所有会话. <br>
	 * </p>
	 */
	public ArrayList<MsgContentItem> queryAllMsg()
	{
		synchronized (synObj)
		{
			ArrayList<MsgContentItem> result = new ArrayList<MsgContentItem>();
			String sql = "select * from table_session_message";

			Cursor cur = db.queryBySql("table_session_message", sql);
			if (cur != null && cur.getCount() != 0)
			{
				String sqlStr = "select a.id, a.userId, a.msgId,a.groupId, a.uStudentId, b.name, b.portraitPath, b.parentPath, b.role, b.appellation, c.studentId, c.isFrom, c.msgText,c.msgType,c.msgTime from" + " table_session_message as a left join table_contacts as b " + "on (a.userId = b.userId and a.uStudentId = b.studentId) left join table_chat_message as c on a.msgId = c.msgId order by c.msgTime desc";
				Cursor cursor = db.queryBySql("table_session_message", sqlStr);
				if (cursor != null && cursor.moveToFirst())
				{
					do
					{
						try
						{
							MsgContentItem item = new MsgContentItem();
							item.id = cursor.getString(cursor.getColumnIndex("id"));
							item.userId = cursor.getString(cursor.getColumnIndex("userId"));
							item.type = cursor.getString(cursor.getColumnIndex("msgType"));
							item.time = cursor.getString(cursor.getColumnIndex("msgTime"));
							item.text = cursor.getString(cursor.getColumnIndex("msgText"));
							item.userName = cursor.getString(cursor.getColumnIndex("name"));
							item.userAppellation = cursor.getString(cursor.getColumnIndex("appellation"));
							item.studentId = cursor.getString(cursor.getColumnIndex("uStudentId"));
							boolean isAdd = true;
							String to = cursor.getString(cursor.getColumnIndex("studentId"));
							item.groupId = cursor.getString(cursor.getColumnIndex("groupId"));
							item.role = cursor.getString(cursor.getColumnIndex("role"));
							if ("2".equals(item.role))
							{
								// 家长
								item.header = cursor.getString(cursor.getColumnIndex("parentPath"));
							}
							else
							{
								// 老师
								item.header = cursor.getString(cursor.getColumnIndex("portraitPath"));
							}
							/*****************
							 * 过滤掉不是属于当前群组以及当前学生的数据
							 ****************/

							if (!TextUtils.isEmpty(item.groupId))
							{
								// 群组消息，则按groupId过滤数据
								if (!item.groupId.equals(LoginUtil.getGroupId(mContext)))
								{
									isAdd = false;
								}
								else
								{
									// 在群组中显示未读消息数
									String strSql = "select count(case when isRead = 0 then isRead end)count from" + " table_chat_message where groupId = '" + escape(item.groupId) + "'";
									Cursor c = db.queryBySql("table_chat_message", strSql);
									if (c != null)
									{
										c.moveToFirst();
										item.unReadCount = c.getInt(0);
										c.close();
									}

								}

							}
							else
							{
								// 单聊消息，则按当前学生过滤数据
								String strSql = "select count(case when isRead = 0 and groupId = '' then isRead end)count from" + " table_chat_message where userId = '" + escape(item.userId) + "' and uStudentId = '" + escape(item.studentId) + "' " + "and studentId = '" + escape(LoginUtil.getStudentId(mContext)) + "'";
								Cursor c = db.queryBySql("table_chat_message", strSql);
								if (c != null)
								{
									c.moveToFirst();
									item.unReadCount = c.getInt(0);
									c.close();
								}
								if (TextUtils.isEmpty(item.userId))
								{
									isAdd = false;
								}
								else if (!LoginUtil.getStudentId(mContext).equals(to))
								{
									isAdd = false;
								}

							}
							if (isAdd)
							{
								result.add(item);
							}

						}
						catch (Exception e)
						{
							LogX.getInstance().e(Util.makeLogTag(getClass()), e.toString());
						}
					}
					while (cursor.moveToNext());
				}
				if (cursor != null)
				{
					cursor.close();
				}

			}
			if (cur != null)
			{
				cur.close();
			}
			closeDB();
			return result;
		}
	}

}
