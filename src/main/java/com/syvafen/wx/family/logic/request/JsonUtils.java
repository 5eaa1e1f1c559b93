/*
 * Reads fields from org.json objects and arrays without throwing, returning a default ("", 0 or
 * null) when the input is null, the key is absent or the value cannot be read. Most getters check
 * presence with isJsonHaveName first, then read inside a try that discards JSONException.
 * checkHasVerifyError instead copies a response's result code and description into a CommonResp
 * and lets parse errors reach the caller.
 */
package com.syvafen.wx.family.logic.request;

import com.syvafen.wx.family.logic.model.response.CommonResp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对json数据进行封装的帮助类
 * 
 */
public class JsonUtils
{
	/**
	 * 是否有对应名称
	 * 
	 * @param jsonObj
	 * @param name
	 * @return
	 */
	public static boolean isJsonHaveName(JSONObject jsonObj, String name)
	{
		return jsonObj != null ? jsonObj.has(name) : false;
	}

	/**
	 * 根据名称获取json对象
	 * 
	 * @param jsonObject
	 * @param name
	 * @return
	 */
	public static JSONObject getJsonObjectValue(JSONObject jsonObject, String name)
	{
		JSONObject jsonObj = null;
		try
		{
			// The broad catch also covers a null jsonObject, so a null input, a missing key or a
			// non-object value all give null.
			jsonObj = jsonObject.getJSONObject(name);
		} catch (Exception e)
		{
		}
		return jsonObj;
	}

	/**
	 * 根据name取值（int）
	 * 
	 * @param strJson
	 * @param name
	 * @return
	 */
	public static int getJsonIntValue(String strJson, String name) {
		int i = 0;
		try {
			// Malformed or null text is swallowed and gives 0. For example, {"a":"7"} with name
			// "a" gives 7, since getInt converts numeric strings.
			JSONObject jsonObj = new JSONObject(strJson);
			if (JsonUtils.isJsonHaveName(jsonObj, name)) {
				i = jsonObj.getInt(name);
			}
		} catch (Exception e) {
		}
		return i;
	}

	/**
	 * 根据name取值
	 * 
	 * @param jsonObj
	 * @param name
	 * @return
	 */
	public static String getJsonStringValue(JSONObject jsonObj, String name)
	{
		String result = "";
		if (isJsonHaveName(jsonObj, name))
		{
			try
			{
				result = jsonObj.getString(name);
			} catch (JSONException e)
			{
			}
		}
		return result;
	}

	/**
	 * 根据name取值（int）
	 * 
	 * @param jsonObj
	 * @param name
	 * @return
	 */
	public static int getJsonIntValue(JSONObject jsonObj, String name)
	{
		int i = 0;
		if (isJsonHaveName(jsonObj, name))
		{
			try
			{
				i = jsonObj.getInt(name);
			} catch (JSONException e)
			{
			}
		}
		return i;
	}


	/**
	 * 根据name取值（long）
	 *
	 * @param jsonObj
	 * @param name
	 * @return
	 */
	public static long getJsonLongValue(JSONObject jsonObj, String name)
	{
		long result = 0;
		if (isJsonHaveName(jsonObj, name))
		{
			try
			{
				result = jsonObj.getLong(name);
			} catch (JSONException e)
			{
			}
		}
		return result;
	}

	/**
	 * 根据数组名称，获取对应数组json对象
	 * 
	 * @param jsonObj
	 * @param name
	 * @return
	 */
	public static JSONArray getJSONArrayValue(JSONObject jsonObj, String name)
	{
		JSONArray result = null;
		if (isJsonHaveName(jsonObj, name))
		{
			try
			{
				result = jsonObj.getJSONArray(name);
			} catch (JSONException e)
			{
			}
		}

		return result;
	}

	/**
	 * 根据name取值
	 * 
	 * @param jsonArray
	 * @param index
	 * @param name
	 * @return
	 */
	public static String getJsonStringValue(JSONArray jsonArray, int index, String name)
	{
		String result = "";
		// isNull is true both for a JSON null and for an index past the end, so either case
		// returns "" without reading.
		if (jsonArray != null && !jsonArray.isNull(index))
		{
			try
			{
				result = ((JSONObject) jsonArray.get(index)).getString(name);
			} catch (JSONException e)
			{
			}
		}
		return result;
	}
	
	/**
	 * 检查返回错误，设置对应错误数据
	 * @param resp
	 * @param result
	 * @throws NumberFormatException
	 * @throws JSONException
	 */
	public static void checkHasVerifyError(CommonResp resp, JSONObject result)
		throws NumberFormatException, JSONException {
		if (result.has("resultCode")) {
			// The code is read as a string and parsed, so non-numeric text throws
			// NumberFormatException to the caller. Only 1000 skips copying resultDesc into the
			// message.
			int resultCode = Integer.valueOf(result.getString("resultCode"));
			if (1000 != resultCode) {
				if (result.has("resultDesc")) {
					resp.setMessage(result.getString("resultDesc"));
				}
			}
			// The raw code string is stored whether or not it is 1000.
			resp.setCode(result.getString("resultCode"));
		}
	}
}
