/*
 * Looks up the logged-in parent's id and the selected child's details, checking fields on the
 * WXApplication singleton first and then falling back to shared preferences or a ChildrenDBHelper
 * database keyed by user id. When a lookup has to read storage, it writes the result back into the
 * singleton so later calls are answered from memory. The class, school and group getters all go
 * through getChildrenItem, which depends on getStudentId and getUserId. saveLoginInfo fills these
 * caches and preferences at login, and logout clears them, deletes the stored children and returns
 * to LoginActivity.
 */
package com.syvafen.wx.family.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.model.ChildrenItem;
import com.syvafen.wx.family.logic.model.UserItem;
import com.syvafen.wx.family.service.database.ChildrenDBHelper;
import com.syvafen.wx.family.ui.pc.LoginActivity;

import java.util.ArrayList;

public class LoginUtil {

	/**
	 * 获取学生列表
	 * @param context 上下文
	 * @return 孩子列表
	 */
	public static ArrayList<ChildrenItem> getChildrenList(Context context) {
		ArrayList<ChildrenItem> list = null;
		// A cached list is used only when it is non-empty, so an empty cached list counts as
		// missing and leads to a database query.
		if(WXApplication.getInstance()!=null&&!ListUtil.isEmpty(WXApplication.getInstance().childrenList)){
			list = WXApplication.getInstance().childrenList;
		}else{
			if(context==null){
				list = null;
			}else{
				// The helper is scoped to whatever user id getUserId resolves, so the children
				// read here belong to that user.
				ChildrenDBHelper helper = new ChildrenDBHelper(context, LoginUtil.getUserId(context));
				list = helper.querryChildren();
				// An empty result is still cached, but the check above treats it as missing, so
				// the next call queries the database again.
				WXApplication.getInstance().childrenList = list;
			}
			
		}
		return list;
	}

	/**
	 * 获取孩子
	 * @param context 上下文
	 * @return 孩子
	 */
	public static ChildrenItem getChildrenItem(Context context) {
		ChildrenItem item = null;
		if(WXApplication.getInstance()!=null&&WXApplication.getInstance().selectedItem!=null){
			item = WXApplication.getInstance().selectedItem;
		}else if(context==null){
			item = null;
		}else{
			// The child is found by the student id from getStudentId, in the database of the user
			// from getUserId.
			String studentId = getStudentId(context);
			ChildrenDBHelper helper = new ChildrenDBHelper(context, LoginUtil.getUserId(context));
			item = helper.querryChildrenByStudentId(studentId);
			// Only a found child is cached, so a miss is retried on every call.
			if (item != null) {
				WXApplication.getInstance().selectedItem = item;
			}
		}
		return item;
	}

	/**
	 * 获取用户ID
	 * @param context 上下文
	 * @return 用户ID
	 */
	public static String getUserId(Context context) {
		String value = "";
		// The in-memory login item is used only when its userId is non-empty. Otherwise the id
		// saved under "uid" is read, and saveLoginInfo writes that key only when the password is
		// remembered.
		if (WXApplication.getInstance() != null&&WXApplication.getInstance().loginUserItem!=null&&!TextUtils.isEmpty(WXApplication.getInstance().loginUserItem.userId)) {
			value = WXApplication.getInstance().loginUserItem.userId;
		} else if(context==null){
			// A null context returns null directly and skips checkNull.
			return null;
		}else{
			value = SharedPreferencesUtil.getSharedPreferences(context, "uid", null);
		}
		return Util.checkNull(value);
	}

	/**
	 * 获取学生ID
	 * @param context 上下文
	 * @return 学生ID
	 */
	public static String getStudentId(Context context) {
		String value = "";
		// A non-empty selectStudentId in memory is used first. Otherwise the id stored under
		// "children" is read.
		if (WXApplication.getInstance() != null&&!TextUtils.isEmpty(WXApplication.getInstance().selectStudentId)) {
			value = WXApplication.getInstance().selectStudentId;
		} else{
			if(context==null){
				return null;
			}else{
				value = SharedPreferencesUtil.getSharedPreferences(context, "children", null);
				
			}
		}
		return Util.checkNull(value);
	}

	/**
	 * 获取班级ID
	 * @param context 上下文
	 * @return 班级ID
	 */
	public static String getClassinfoId(Context context) {
		String value = null;
		// The field is read straight from the cached selection when it is non-empty. Otherwise
		// getChildrenItem may reload the child from the database, and if no child is found, value
		// stays null before checkNull.
		if (WXApplication.getInstance() != null&&WXApplication.getInstance().selectedItem!=null&&!TextUtils.isEmpty(WXApplication.getInstance().selectedItem.classinfoId)) {
			value = WXApplication.getInstance().selectedItem.classinfoId;
		} else{
			if(context==null){
				return null;
			}else{
				ChildrenItem item = getChildrenItem(context);
				if (item != null) {
					value = item.classinfoId;
				}
			}
		}
		return Util.checkNull(value);
	}

	/**
	 * 获取学校ID
	 * @param context 上下文
	 * @return 学校ID
	 */
	public static String getSchoolId(Context context) {
		String value = null;
		// Same fallback as getClassinfoId, but for the school id.
		if (WXApplication.getInstance() != null&&WXApplication.getInstance().selectedItem!=null
				&&!TextUtils.isEmpty(WXApplication.getInstance().selectedItem.schoolId)) {
			value = WXApplication.getInstance().selectedItem.schoolId;
		} else{
			if(context==null){
				return null;
			}else{
				ChildrenItem item = LoginUtil.getChildrenItem(context);
				if (item != null) {
					value = item.schoolId;
				}
			}
		}
		return Util.checkNull(value);
	}

	/**
	 * 获取群组ID
	 * @param context 上下文
	 * @return 群组ID
	 */
	public static String getGroupId(Context context) {
		String value = null;
		// Same fallback as getClassinfoId, but for the group id.
		if (WXApplication.getInstance() != null&&WXApplication.getInstance().selectedItem!=null
				&&!TextUtils.isEmpty(WXApplication.getInstance().selectedItem.groupId)) {
			value = WXApplication.getInstance().selectedItem.groupId;
		} else{
			if(context==null){
				return null;
			}else{
				ChildrenItem item = getChildrenItem(context);
				if (item != null) {
					value = item.groupId;
				}
			}
		}
		return Util.checkNull(value);
	}
	
	
	/**
	 * 获取其他孩子的学校消息及学生消息标识列表，用于SQL的NOT IN条件
	 * @param context 上下文
	 * @return 以逗号分隔的带引号标识，为空时返回''
	 */
	public static String getNotInSql(Context context) {
		StringBuffer sb = new StringBuffer();
		// With zero children or one child, nothing is excluded.
		if (ListUtil.isEmpty(getChildrenList(context)) || getChildrenList(context).size() <= 1) {
		} else {
			for (ChildrenItem item : getChildrenList(context)) {
				if (item != null) {
					// For each child other than the selected one, this adds a quoted key built
					// from its school id and one built from its student id, each followed by a
					// comma. Example: with the selected child at school 7, student 12, and another
					// child at school 9, student 15, the result is 'schoolMsg9','schoolMsg15' once
					// the trailing comma is dropped.
					if (!getSchoolId(context).equals(item.schoolId)) {
						sb.append("'" + "schoolMsg" + item.schoolId + "'" + ",");
					}
					if(item!=null){
						if (!getStudentId(context).equals(item.studentId)) {
							sb.append("'" + "schoolMsg" + Util.checkNull(item.studentId) + "'" + ",");
						}
					}
				}
			}
			if(sb.length()>0){
				sb.deleteCharAt(sb.length() - 1);
			}
			
		}
		// The '' fallback keeps a NOT IN list non-empty when nothing was added.
		if(TextUtils.isEmpty(sb.toString())){
			sb.append("''");
		}
		return sb.toString();
	}
	
	/**
	 * 设置退出状态
	 * @param context 上下文
	 */
	public static void logout(Context context){
		// The user id is read before the login item is cleared, because the children database to
		// delete is keyed by it.
		String userId = getUserId(context);
		WXApplication.getInstance().loginUserItem = null;
		WXApplication.getInstance().selectStudentId = null;
		WXApplication.getInstance().selectedItem = null;
		WXApplication.getInstance().cookieList.clear();
		WXApplication.getInstance().cookieContiner.clear();
		
		// With a null context only the in-memory state is reset. Stored preferences, the children
		// database, notifications and navigation are left as they are.
		if(context!=null){
			SharedPreferencesUtil.saveSharedPreferences(context, "logout", true);
			SharedPreferencesUtil.saveSharedPreferences(context, "uid", "");
			SharedPreferencesUtil.saveSharedPreferences(context, "children", "");
			SharedPreferencesUtil.saveSharedPreferences(context, "user_item", "");
			SharedPreferencesUtil.saveSharedPreferences(context, "name", "");
			SharedPreferencesUtil.saveSharedPreferences(context, "header", "");
			SharedPreferencesUtil.saveSharedPreferences(context, "iswxuser", "0");
			SharedPreferencesUtil.saveSharedPreferences(context, "sp_key_login_cookie", "");
			ChildrenDBHelper db = new ChildrenDBHelper(context,userId);
			db.deleteChildrens();
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();

			// Open activities are finished before LoginActivity starts. CLEAR_TOP removes
			// activities above an existing LoginActivity, and a Service caller adds NEW_TASK
			// because it has no activity task to launch into.
			WXApplication.getInstance().finishActivity();
			Intent intent = new Intent(context, LoginActivity.class);
			if (context instanceof Service) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			if(context instanceof Activity){
				((Activity)context).finish();
			}
			// The disconnect runs last, after the login screen has been requested.
			WXApplication.getInstance().disconnect();

		}
	
	}
	
	/**
	 * 保存用户登录信息
	 * @param context 上下文
	 * @param item 用户对象
	 */
	public static void saveLoginInfo(Context context, UserItem item){
		// A null item changes nothing.
		if(item==null){
			return;
		}
		String userId = item.userId;
		String phone = item.phone;
		String pwd = item.password;
		String sex = item.parentSex;
		SharedPreferencesUtil.saveSharedPreferences(context, "telphone", phone);
		SharedPreferencesUtil.saveSharedPreferences(context, "gender", sex);
		SharedPreferencesUtil.saveSharedPreferences(context, "name", item.parentsName);
		SharedPreferencesUtil.saveSharedPreferences(context, "header", item.parentPath);
		SharedPreferencesUtil.saveSharedPreferences(context, "iswxuser", item.isWXUser);
		// The user id and password are saved only when remember_pwd is set. Otherwise getUserId
		// can recover the id only from the in-memory login item.
		boolean remember_pwd = SharedPreferencesUtil.getSharedPreferences(context, "remember_pwd", false);
		if (remember_pwd) {
			SharedPreferencesUtil.saveSharedPreferences(context, "uid", userId);
			SharedPreferencesUtil.saveSharedPreferences(context, "password", pwd);
			SharedPreferencesUtil.saveSharedPreferences(context, "uid", userId);
		}
		// The password is kept only under "password" above, when it is remembered.
		item.password = null;
		// The JSON is written after the password has been cleared. The same object then becomes
		// the in-memory login item, so the caller's item also ends up with a null password.
		String userItem = new Gson().toJson(item).toString();
		SharedPreferencesUtil.saveSharedPreferences(context, "user_item", userItem);
		WXApplication.getInstance().loginUserItem = item;
	}
}
