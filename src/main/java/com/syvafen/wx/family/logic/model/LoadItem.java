/*
 * Builds an image entry from a JSON object by reading its cover_url value into imageUrl.
 */
package com.syvafen.wx.family.logic.model;

import com.syvafen.wx.family.logic.request.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadItem {
	 /**
     * 获取图片url
     * @param jo
     * @throws JSONException
     */
    public LoadItem (JSONObject jo) throws JSONException{
        // Reads the JSON key cover_url, not a key named imageUrl.
        imageUrl = JsonUtils
                .getJsonStringValue(jo, "cover_url");
    }

    public String imageUrl;
}
