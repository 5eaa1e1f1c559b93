/*
 * Checks small app rules under Robolectric, none of which needs a server: MD5 formatting, per-user
 * gesture passwords, a cursor outliving a later write, and NetHandler's dispatch order and toasts.
 * loginAs swaps only loginUserItem on the application singleton, and that is enough to change
 * which saved gesture password is checked.
 */
package com.syvafen.wx.family.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.model.UserItem;
import com.syvafen.wx.family.logic.model.response.CommonResp;
import com.syvafen.wx.family.service.database.DBHelper;
import com.syvafen.wx.family.util.SecurityUtil;
import com.syvafen.wx.family.util.SharedPreferencesUtil;
import com.syvafen.wx.family.widget.NetHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void md5IsZeroPaddedLowerHex() {
		// Two fixed digests, one of them for empty input, check for 32 lowercase hex digits with
		// leading zeros kept.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", SecurityUtil.MD5("123456"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", SecurityUtil.MD5(""));
	}

	/**
	 * Sets only the user id; every other UserItem field keeps its default.
	 */
	private static void loginAs(String userId) {
		UserItem user = new UserItem();
		user.userId = userId;
		WXApplication.getInstance().loginUserItem = user;
	}

	@Test
	public void gesturePasswordIsCheckedPerUser() {
		Context c = WXApplication.getInstance();
		loginAs("u1");
		SharedPreferencesUtil.saveGesturePassWord(c, "0124");
		// With null as the first argument, the entry is compared with the current user's saved
		// pattern.
		assertTrue(SharedPreferencesUtil.verifyGesturePassWord(c, null, "0124"));
		assertFalse(SharedPreferencesUtil.verifyGesturePassWord(c, null, "0125"));
		// two entries of a new pattern are compared with each other, not with the saved one
		assertTrue(SharedPreferencesUtil.verifyGesturePassWord(c, "3456", "3456"));
		assertFalse(SharedPreferencesUtil.verifyGesturePassWord(c, "3456", "0124"));
		loginAs("u2");
		// u2 has nothing saved, so neither a pattern nor the empty string matches.
		assertFalse(SharedPreferencesUtil.verifyGesturePassWord(c, null, "0124"));
		assertFalse(SharedPreferencesUtil.verifyGesturePassWord(c, null, ""));
		loginAs("u1");
		// Saving an empty pattern replaces u1's, after which the old pattern no longer matches.
		SharedPreferencesUtil.saveGesturePassWord(c, "");
		assertFalse(SharedPreferencesUtil.verifyGesturePassWord(c, null, "0124"));
	}

	@Test
	public void aQueryCursorStaysReadableAfterAWrite() {
		DBHelper db = new DBHelper(WXApplication.getInstance(), "u1");
		ContentValues row = new ContentValues();
		row.put("type", "classMsg");
		db.insert(DBHelper.TABLE_MESSAGE_STATUS, row);
		// The cursor is opened before the update and read after it, so the test fails if a write
		// closes or empties open query cursors.
		Cursor cursor = db.query(DBHelper.TABLE_MESSAGE_STATUS, null);
		db.update(DBHelper.TABLE_MESSAGE_STATUS, row, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("classMsg", cursor.getString(cursor.getColumnIndex("type")));
		cursor.close();
		db.closeDatabase();
	}

	@Test
	public void netHandlerCallsOnResponseFirstThenOneBranch() {
		final List<String> calls = new ArrayList<String>();
		NetHandler handler = new NetHandler(false) {
			@Override
			public void onResponse() {
				calls.add("response");
			}

			@Override
			public void onSuccess(String msg, Message m) {
				calls.add("success " + msg);
			}

			@Override
			public void onFailed(String code, String msg, Message m) {
				calls.add("failed " + code + " " + msg);
			}
		};
		// Both messages use what 1000, and the response code picks the branch: "1000" goes to
		// onSuccess with the message, anything else to onFailed with code and message.
		handler.sendMessage(handler.obtainMessage(1000, resp("1000", "ok")));
		handler.sendMessage(handler.obtainMessage(1000, resp("2001", "密码错误")));
		// Runs the queued messages on the main looper in the order they were sent.
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("response", "success ok", "response", "failed 2001 密码错误"), calls);
		Context c = WXApplication.getInstance();
		// Each of these what values, including the unlisted 9999, calls only onResponse and shows
		// its own toast: timeout for 2000, network error for 500, system error otherwise.
		int[] whats = { 2000, 500, 9999 };
		int[] toasts = { R.string.network_timeout, R.string.network_error, R.string.system_error };
		for (int i = 0; i < whats.length; i++) {
			calls.clear();
			handler.sendEmptyMessage(whats[i]);
			ShadowLooper.idleMainLooper();
			assertEquals(List.of("response"), calls);
			assertEquals(c.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
	}

	private static CommonResp resp(String code, String message) {
		CommonResp resp = new CommonResp();
		resp.setCode(code);
		resp.setMessage(message);
		return resp;
	}
}
